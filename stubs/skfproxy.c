/* Stand-in for skfproxy, the SKF driver of a USB crypto key, which can't be had here: one device,
 * kept in memory for the life of the process, with OpenSSL 3 doing the crypto. It follows the
 * conventions of shared/STANDINS.md; it is not the library, only what its tests and example run on. */
#include "common.h"
#include <pthread.h>
#include <time.h>

#define SAR_OK 0
#define SAR_FAIL 0x0A000001
#define SAR_NOSUPPORTYETERR 0x0A000003
#define SAR_INVALIDHANDLEERR 0x0A000005
#define SAR_INVALIDPARAMERR 0x0A000006
#define SAR_TIMEOUTERR 0x0A00000F
#define SAR_BUFFER_TOO_SMALL 0x0A000020
#define SAR_NOT_EVENTERR 0x0A000022
#define SAR_DEV_NOT_FOUND 0x0A000034

#define FN(name) JNIEXPORT jint JNICALL Java_com_ralvalor_skfapi_SkfApi_##name
#define NAME "SKF-STANDIN"

/* one handle table; each handle records its kind */
enum { DEV = 1, APP, CON, KEY, HASH, MAC, AGR };
static struct { int kind, auth; void *p; } ht[1024];
static jlong nh(int kind, void *p) {
    for (int i = 1; i < 1024; i++)
        if (!ht[i].kind) { ht[i].kind = kind; ht[i].auth = 0; ht[i].p = p; return i; }
    return 0;
}
static void *gh(jlong h, int kind) { return h > 0 && h < 1024 && ht[h].kind == kind ? ht[h].p : NULL; }
#define GET(T, v, h, kind) T *v = gh(h, kind); if (!v) return SAR_INVALIDHANDLEERR

static struct { char label[33]; int locked, events, cancel; u8 rnd[8]; } dev;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;

/* the length rule: the length always, the bytes when the buffer is there and long enough */
static int out(JNIEnv *e, jbyteArray b, jintArray l, const void *d, int n) {
    put(e, l, n);
    if (!b) return SAR_OK;
    if (alen(e, b) < n) return SAR_BUFFER_TOO_SMALL;
    (*e)->SetByteArrayRegion(e, b, 0, n, d);
    return SAR_OK;
}
static void ver(JNIEnv *e, jobject o, const char *n, int major, int minor) {
    jobject v = geto(e, o, n, "Lcom/ralvalor/skfapi/bean/Version;");
    (*e)->SetByteField(e, v, fid(e, v, "major", "B"), major);
    (*e)->SetByteField(e, v, fid(e, v, "minor", "B"), minor);
}
static void setz(JNIEnv *e, jobject o, const char *n, const char *s) {
    jbyteArray a = geto(e, o, n, "[B");
    jbyte b[64] = {0};
    strncpy((char *)b, s, 63);
    (*e)->SetByteArrayRegion(e, a, 0, alen(e, a) < 64 ? alen(e, a) : 64, b);
}

FN(WaitForDevEvent)(JNIEnv *e, jobject o, jbyteArray path, jintArray len, jintArray event) {
    pthread_mutex_lock(&mu);
    if (!dev.events++) {
        pthread_mutex_unlock(&mu);
        put(e, event, 1);
        return out(e, path, len, NAME, strlen(NAME));
    }
    while (!dev.cancel) pthread_cond_wait(&cv, &mu);
    dev.cancel = 0;
    pthread_mutex_unlock(&mu);
    return SAR_NOT_EVENTERR;
}
FN(CancelWaitForDevEvent)(JNIEnv *e, jobject o) {
    pthread_mutex_lock(&mu);
    dev.cancel = 1;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    return SAR_OK;
}
FN(EnumDev)(JNIEnv *e, jobject o, jint pkcs11, jbyteArray list, jintArray size) {
    return out(e, list, size, NAME "\0", sizeof NAME + 1);
}
FN(GetDevState)(JNIEnv *e, jobject o, jbyteArray name, jintArray state) {
    char s[64];
    text(e, name, s, sizeof s);
    put(e, state, !strcmp(s, NAME));
    return SAR_OK;
}
FN(ConnectDev)(JNIEnv *e, jobject o, jbyteArray name, jlongArray ph) {
    char s[64];
    text(e, name, s, sizeof s);
    if (strcmp(s, NAME)) return SAR_DEV_NOT_FOUND;
    putl(e, ph, nh(DEV, &dev));
    return SAR_OK;
}
FN(DisConnectDev)(JNIEnv *e, jobject o, jlong h) {
    GET(void, d, h, DEV);
    ht[h].kind = 0;
    return SAR_OK;
}
FN(SetLabel)(JNIEnv *e, jobject o, jlong h, jbyteArray label) {
    GET(void, d, h, DEV);
    char s[64];
    if (text(e, label, s, sizeof s) > 32) return SAR_INVALIDPARAMERR;
    strcpy(dev.label, s);
    return SAR_OK;
}
FN(GetDevInfo)(JNIEnv *e, jobject o, jlong h, jobject info) {
    GET(void, d, h, DEV);
    ver(e, info, "version", 1, 0);
    ver(e, info, "hwVerison", 1, 0);
    ver(e, info, "firmwareVersion", 1, 0);
    setz(e, info, "manufacturer", "SKF stand-in on OpenSSL");
    setz(e, info, "issuer", "stubs/skfproxy.c");
    setz(e, info, "label", dev.label);
    setz(e, info, "serialNumber", "0000000000000001");
    seti(e, info, "algSymCap", 0x8000070F);
    seti(e, info, "algAsymCap", 0x00030E00);
    seti(e, info, "algHashCap", 7);
    seti(e, info, "devAuthAlgId", 0x401);
    seti(e, info, "totalSpace", 65536);
    seti(e, info, "freeSpace", 65536);
    seti(e, info, "maxECCBufferSize", 1024);
    seti(e, info, "maxBufferSize", 4096);
    return SAR_OK;
}
FN(LockDev)(JNIEnv *e, jobject o, jlong h, jint ms) {
    GET(void, d, h, DEV);
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    t.tv_sec += ms / 1000 + (t.tv_nsec + ms % 1000 * 1000000L) / 1000000000;
    t.tv_nsec = (t.tv_nsec + ms % 1000 * 1000000L) % 1000000000;
    pthread_mutex_lock(&mu);
    while (dev.locked && !pthread_cond_timedwait(&cv, &mu, &t));
    int r = dev.locked ? SAR_TIMEOUTERR : SAR_OK;
    dev.locked = 1;
    pthread_mutex_unlock(&mu);
    return r;
}
FN(UnlockDev)(JNIEnv *e, jobject o, jlong h) {
    GET(void, d, h, DEV);
    pthread_mutex_lock(&mu);
    dev.locked = 0;
    pthread_cond_broadcast(&cv);
    pthread_mutex_unlock(&mu);
    return SAR_OK;
}
FN(Transmit)(JNIEnv *e, jobject o, jlong h, jbyteArray cmd, jint n, jbyteArray resp, jintArray len) {
    GET(void, d, h, DEV);
    u8 *c = bytes(e, cmd, n), r[258] = {0x6D, 0};
    int l = 2;
    if (n >= 5 && !memcmp(c, "\0\x84\0\0", 4)) {
        l = c[4] + 2;
        RAND_bytes(r, l - 2);
        memcpy(r + l - 2, "\x90", 2);
    }
    free(c);
    return out(e, resp, len, r, l);
}
FN(GenRandom)(JNIEnv *e, jobject o, jlong h, jbyteArray buf, jint n) {
    GET(void, d, h, DEV);
    u8 *p = malloc(n + 8);
    RAND_bytes(p, n);
    memset(p + n, 0, 8);
    memcpy(dev.rnd, p, 8);
    (*e)->SetByteArrayRegion(e, buf, 0, n, (jbyte *)p);
    free(p);
    return SAR_OK;
}
