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
#define SAR_NOTINITIALIZEERR 0x0A00000C
#define SAR_TIMEOUTERR 0x0A00000F
#define SAR_INDATALENERR 0x0A000010
#define SAR_DECRYPTPADERR 0x0A00001E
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

static struct { char label[33]; int locked, events, cancel; u8 rnd[8], key[16]; } dev = {.key = "1234567812345678"};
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

/* symmetric ciphers by SGD_ id; a MAC runs the key's cipher in CBC, id (alg & ~0xFF) | 2 */
static const struct { unsigned id; const EVP_CIPHER *(*f)(void); } ciphers[] = {
    {0x401, EVP_sm4_ecb}, {0x402, EVP_sm4_cbc}, {0x404, EVP_sm4_cfb128}, {0x408, EVP_sm4_ofb},
    {0x80000101, EVP_des_ede_ecb}, {0x80000102, EVP_des_ede_cbc}, {0x80000201, EVP_des_ede3_ecb},
    {0x80000202, EVP_des_ede3_cbc}, {0x80000401, EVP_aes_128_ecb}, {0x80000402, EVP_aes_128_cbc}};
static const EVP_CIPHER *cipher(unsigned id) {
    for (int i = 0; i < 10; i++)
        if (ciphers[i].id == id) return ciphers[i].f();
    return NULL;
}
static int keylen(unsigned alg) { return EVP_CIPHER_get_key_length(cipher(alg)); }
/* a whole message through the cipher: the output length, or -1 when OpenSSL refuses it */
static int crypt(unsigned alg, const u8 *k, const u8 *iv, int pad, int enc, const u8 *in, int n, u8 *o) {
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    int l = 0, f = 0, ok = EVP_CipherInit_ex(x, cipher(alg), NULL, k, iv, enc) && EVP_CIPHER_CTX_set_padding(x, pad) &&
                           EVP_CipherUpdate(x, o, &l, in, n) && EVP_CipherFinal_ex(x, o + l, &f);
    EVP_CIPHER_CTX_free(x);
    return ok ? l + f : -1;
}
struct key { unsigned alg; u8 k[32]; EVP_CIPHER_CTX *x; int pad; };
struct mac { unsigned alg; u8 k[32], iv[32]; int pad, n; u8 *buf; };
static jlong newkey(unsigned alg, const u8 *k) {
    struct key *s = calloc(1, sizeof *s);
    s->alg = alg;
    memcpy(s->k, k, keylen(alg));
    return nh(KEY, s);
}
static int param(JNIEnv *e, jobject p, u8 *iv) {
    int n = geti(e, p, "IVLen");
    memset(iv, 0, 32);
    (*e)->GetByteArrayRegion(e, geto(e, p, "IV", "[B"), 0, n < 32 ? n : 32, (jbyte *)iv);
    return geti(e, p, "paddingType");
}

FN(SetSymmKey)(JNIEnv *e, jobject o, jlong h, jbyteArray key, jint alg, jlongArray ph) {
    GET(void, d, h, DEV);
    if (!cipher(alg)) return SAR_NOSUPPORTYETERR;
    u8 *k = bytes(e, key, keylen(alg));
    putl(e, ph, newkey(alg, k));
    free(k);
    return SAR_OK;
}
static int cinit(JNIEnv *e, jlong h, jobject p, int enc) {
    GET(struct key, k, h, KEY);
    u8 iv[32];
    k->pad = param(e, p, iv);
    EVP_CIPHER_CTX_free(k->x);
    k->x = EVP_CIPHER_CTX_new();
    EVP_CipherInit_ex(k->x, cipher(k->alg), NULL, k->k, iv, enc);
    EVP_CIPHER_CTX_set_padding(k->x, k->pad);
    return SAR_OK;
}
/* runs on a copy of the key's context; an update that gave its output becomes the key's state */
static int cop(JNIEnv *e, jlong h, jbyteArray in, int n, jbyteArray o, jintArray l, int fin) {
    GET(struct key, k, h, KEY);
    if (!k->x) return SAR_NOTINITIALIZEERR;
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    EVP_CIPHER_CTX_copy(x, k->x);
    u8 *i = bytes(e, in, n), *b = malloc(n + 64);
    int a = 0, f = 0, ok = (!in || EVP_CipherUpdate(x, b, &a, i, n)) && (!fin || EVP_CipherFinal_ex(x, b + a, &f));
    int r = ok ? out(e, o, l, b, a + f) : k->pad && !EVP_CIPHER_CTX_is_encrypting(x) ? SAR_DECRYPTPADERR : SAR_INDATALENERR;
    if (!r && o && !fin) {
        EVP_CIPHER_CTX_free(k->x);
        k->x = x;
    } else EVP_CIPHER_CTX_free(x);
    free(i);
    free(b);
    return r;
}
FN(EncryptInit)(JNIEnv *e, jobject o, jlong h, jobject p) { return cinit(e, h, p, 1); }
FN(DecryptInit)(JNIEnv *e, jobject o, jlong h, jobject p) { return cinit(e, h, p, 0); }
FN(Encrypt)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint n, jbyteArray b, jintArray l) { return cop(e, h, in, n, b, l, 1); }
FN(Decrypt)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint n, jbyteArray b, jintArray l) { return cop(e, h, in, n, b, l, 1); }
FN(EncryptUpdate)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint n, jbyteArray b, jintArray l) { return cop(e, h, in, n, b, l, 0); }
FN(DecryptUpdate)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint n, jbyteArray b, jintArray l) { return cop(e, h, in, n, b, l, 0); }
FN(EncryptFinal)(JNIEnv *e, jobject o, jlong h, jbyteArray b, jintArray l) { return cop(e, h, NULL, 0, b, l, 1); }
FN(DecryptFinal)(JNIEnv *e, jobject o, jlong h, jbyteArray b, jintArray l) { return cop(e, h, NULL, 0, b, l, 1); }

FN(DigestInit)(JNIEnv *e, jobject o, jlong h, jint alg, jobject pub, jbyteArray id, jint idl, jlongArray ph) {
    GET(void, d, h, DEV);
    const EVP_MD *md = alg == 1 ? EVP_sm3() : alg == 2 ? EVP_sha1() : alg == 4 ? EVP_sha256() : NULL;
    if (!md) return SAR_NOSUPPORTYETERR;
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    EVP_DigestInit_ex(m, md, NULL);
    if (alg == 1 && pub && idl > 0) {
        u8 xy[64], z[32], *i = bytes(e, id, idl);
        getn(e, pub, "xCoordinate", xy, 32);
        getn(e, pub, "yCoordinate", xy + 32, 32);
        sm2z(i, idl, xy, z);
        EVP_DigestUpdate(m, z, 32);
        free(i);
    }
    putl(e, ph, nh(HASH, m));
    return SAR_OK;
}
/* like cop: an update becomes the hash's state, a final result leaves it as it was */
static int dig(JNIEnv *e, jlong h, jbyteArray in, int n, jbyteArray o, jintArray l, int fin) {
    GET(EVP_MD_CTX, m, h, HASH);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    EVP_MD_CTX_copy_ex(c, m);
    u8 *i = bytes(e, in, n), d[64];
    unsigned dl = 0;
    EVP_DigestUpdate(c, i, n);
    free(i);
    if (!fin) {
        EVP_MD_CTX_free(m);
        ht[h].p = c;
        return SAR_OK;
    }
    EVP_DigestFinal_ex(c, d, &dl);
    EVP_MD_CTX_free(c);
    return out(e, o, l, d, dl);
}
FN(Digest)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint n, jbyteArray b, jintArray l) { return dig(e, h, in, n, b, l, 1); }
FN(DigestUpdate)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint n) { return dig(e, h, in, n, NULL, NULL, 0); }
FN(DigestFinal)(JNIEnv *e, jobject o, jlong h, jbyteArray b, jintArray l) { return dig(e, h, NULL, 0, b, l, 1); }

FN(MacInit)(JNIEnv *e, jobject o, jlong h, jobject p, jlongArray ph) {
    GET(struct key, k, h, KEY);
    struct mac *m = calloc(1, sizeof *m);
    m->alg = (k->alg & ~0xFFu) | 2;
    memcpy(m->k, k->k, 32);
    m->pad = param(e, p, m->iv);
    putl(e, ph, nh(MAC, m));
    return SAR_OK;
}
/* CBC-MAC: the last block of the CBC encryption of all the data given so far */
static int mac(JNIEnv *e, jlong h, jbyteArray in, int n, jbyteArray o, jintArray l, int fin) {
    GET(struct mac, m, h, MAC);
    m->buf = realloc(m->buf, m->n + n + 1);
    if (n > 0) (*e)->GetByteArrayRegion(e, in, 0, n, (jbyte *)m->buf + m->n);
    if (!fin) {
        m->n += n;
        return SAR_OK;
    }
    int bs = EVP_CIPHER_get_block_size(cipher(m->alg));
    u8 *c = malloc(m->n + n + 32);
    int cl = crypt(m->alg, m->k, m->iv, m->pad, 1, m->buf, m->n + n, c);
    int r = cl < 0 ? SAR_INDATALENERR : out(e, o, l, c + cl - bs, bs);
    free(c);
    return r;
}
FN(Mac)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint n, jbyteArray b, jintArray l) { return mac(e, h, in, n, b, l, 1); }
FN(MacUpdate)(JNIEnv *e, jobject o, jlong h, jbyteArray in, jint n) { return mac(e, h, in, n, NULL, NULL, 0); }
FN(MacFinal)(JNIEnv *e, jobject o, jlong h, jbyteArray b, jintArray l) { return mac(e, h, NULL, 0, b, l, 1); }

FN(CloseHandle)(JNIEnv *e, jobject o, jlong h) {
    if (gh(h, HASH)) EVP_MD_CTX_free(ht[h].p);
    else if (gh(h, KEY)) EVP_CIPHER_CTX_free(((struct key *)ht[h].p)->x), free(ht[h].p);
    else if (gh(h, MAC)) free(((struct mac *)ht[h].p)->buf), free(ht[h].p);
    else if (gh(h, AGR)) free(ht[h].p);
    else return SAR_INVALIDHANDLEERR;
    ht[h].kind = 0;
    return SAR_OK;
}

/* device authentication: SM4-ECB under the device key of the last random's first 8 bytes, zero-padded */
FN(DevAuth)(JNIEnv *e, jobject o, jlong h, jbyteArray data, jint n) {
    GET(void, d, h, DEV);
    u8 r[16] = {0}, c[32], *a = bytes(e, data, n);
    memcpy(r, dev.rnd, 8);
    crypt(0x401, dev.key, NULL, 0, 1, r, 16, c);
    ht[h].auth = n == 16 && !memcmp(a, c, 16);
    free(a);
    return ht[h].auth ? SAR_OK : SAR_FAIL;
}
FN(ChangeDevAuthKey)(JNIEnv *e, jobject o, jlong h, jbyteArray key, jint n) {
    GET(void, d, h, DEV);
    if (!ht[h].auth) return SAR_FAIL;
    if (n != 16) return SAR_INVALIDPARAMERR;
    (*e)->GetByteArrayRegion(e, key, 0, 16, (jbyte *)dev.key);
    return SAR_OK;
}
