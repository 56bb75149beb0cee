/* Helpers shared by the two native stand-ins of stubs/ (skfproxy.c, xdjavhsmdemo.c): JNI fields,
 * arrays and out parameters, and SM2 on OpenSSL 3. Not part of the library; see shared/STANDINS.md. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

typedef unsigned char u8;

static jfieldID fid(JNIEnv *e, jobject o, const char *n, const char *sig) {
    return (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), n, sig);
}
static int geti(JNIEnv *e, jobject o, const char *n) { return (*e)->GetIntField(e, o, fid(e, o, n, "I")); }
static void seti(JNIEnv *e, jobject o, const char *n, int v) { (*e)->SetIntField(e, o, fid(e, o, n, "I"), v); }
static jobject geto(JNIEnv *e, jobject o, const char *n, const char *sig) {
    return (*e)->GetObjectField(e, o, fid(e, o, n, sig));
}
static int alen(JNIEnv *e, jarray a) { return a ? (*e)->GetArrayLength(e, a) : 0; }
/* byte[] field n holds a big-endian number right-aligned: read its last len bytes, or write b there after zeros */
static void getn(JNIEnv *e, jobject o, const char *n, u8 *b, int len) {
    jbyteArray a = geto(e, o, n, "[B");
    (*e)->GetByteArrayRegion(e, a, alen(e, a) - len, len, (jbyte *)b);
}
static void setn(JNIEnv *e, jobject o, const char *n, const u8 *b, int len) {
    jbyteArray a = geto(e, o, n, "[B");
    int l = alen(e, a);
    jbyte z[256] = {0};
    (*e)->SetByteArrayRegion(e, a, 0, l - len, z);
    (*e)->SetByteArrayRegion(e, a, l - len, len, (const jbyte *)b);
}
/* the first n bytes of a byte[] in a new buffer (free it) */
static u8 *bytes(JNIEnv *e, jbyteArray a, int n) {
    u8 *p = malloc(n + 1);
    if (n > 0) (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)p);
    return p;
}
/* a name, PIN or label: the array up to its first 0 byte, or all of it */
static int text(JNIEnv *e, jbyteArray a, char *s, int max) {
    int n = alen(e, a) < max - 1 ? alen(e, a) : max - 1;
    if (n > 0) (*e)->GetByteArrayRegion(e, a, 0, n, (jbyte *)s);
    s[n] = 0;
    return strlen(s);
}
static void put(JNIEnv *e, jintArray a, jint v) { if (a) (*e)->SetIntArrayRegion(e, a, 0, 1, &v); }
static void putl(JNIEnv *e, jlongArray a, jlong v) { (*e)->SetLongArrayRegion(e, a, 0, 1, &v); }

/* SM2 on OpenSSL 3: numbers are 32 bytes big-endian, a public key is x || y */
#include <openssl/ec.h>
static const EC_GROUP *grp(void) {
    static EC_GROUP *g;
    if (!g) g = EC_GROUP_new_by_curve_name(NID_sm2);
    return g;
}
/* Z = SM3(ENTL || ID || a || b || xG || yG || xA || yA), GM/T 0003.2 */
static void sm2z(const u8 *id, int idl, const u8 *xy, u8 *z) {
    u8 t[128], entl[2] = {idl * 8 >> 8, idl * 8};
    BIGNUM *a = BN_new(), *b = BN_new();
    EC_GROUP_get_curve(grp(), NULL, a, b, NULL);
    BN_bn2binpad(a, t, 32);
    BN_bn2binpad(b, t + 32, 32);
    EC_POINT_get_affine_coordinates(grp(), EC_GROUP_get0_generator(grp()), a, b, NULL);
    BN_bn2binpad(a, t + 64, 32);
    BN_bn2binpad(b, t + 96, 32);
    EVP_MD_CTX *m = EVP_MD_CTX_new();
    EVP_DigestInit_ex(m, EVP_sm3(), NULL);
    EVP_DigestUpdate(m, entl, 2);
    EVP_DigestUpdate(m, id, idl);
    EVP_DigestUpdate(m, t, 128);
    EVP_DigestUpdate(m, xy, 64);
    EVP_DigestFinal_ex(m, z, NULL);
    EVP_MD_CTX_free(m);
    BN_free(a);
    BN_free(b);
}
