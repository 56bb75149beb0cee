/* What the two stand-ins share: JNI fields, arrays and out parameters, and SM2 on OpenSSL 3. */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/param_build.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>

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
static void le(u8 *o, int v) { o[0] = v, o[1] = v >> 8, o[2] = v >> 16, o[3] = v >> 24; }

/* a key from parameters (b is freed) */
static EVP_PKEY *fromdata(const char *type, OSSL_PARAM_BLD *b, int sel) {
	OSSL_PARAM *p = OSSL_PARAM_BLD_to_param(b);
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_from_name(NULL, type, NULL);
	EVP_PKEY *k = NULL;
	EVP_PKEY_fromdata_init(c);
	EVP_PKEY_fromdata(c, &k, sel, p);
	EVP_PKEY_CTX_free(c);
	OSSL_PARAM_free(p);
	OSSL_PARAM_BLD_free(b);
	return k;
}
/* one operation with key k (op 0 encrypt, 1 decrypt, 2 sign, 3 recover a signed block), RSA padding pad
 * unless 0, into o (room for n bytes to decrypt, n + 512 else): the output length, or -1 when OpenSSL refuses */
static int pk(EVP_PKEY *k, int op, int pad, const u8 *in, int n, u8 *o) {
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
	size_t l = op == 1 ? n : n + 512;
	int ok = (op == 0 ? EVP_PKEY_encrypt_init(c) : op == 1 ? EVP_PKEY_decrypt_init(c) : op == 2 ? EVP_PKEY_sign_init(c) : EVP_PKEY_verify_recover_init(c)) > 0 &&
			 (!pad || EVP_PKEY_CTX_set_rsa_padding(c, pad) > 0) &&
			 (op == 0 ? EVP_PKEY_encrypt(c, o, &l, in, n) : op == 1 ? EVP_PKEY_decrypt(c, o, &l, in, n)
			  : op == 2 ? EVP_PKEY_sign(c, o, &l, in, n) : EVP_PKEY_verify_recover(c, o, &l, in, n)) > 0;
	EVP_PKEY_CTX_free(c);
	return ok ? (int)l : -1;
}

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
/* an SM2 key from d (or NULL: public only) and x || y (or NULL: computed from d) */
static EVP_PKEY *sm2key(const u8 *d, const u8 *xy) {
	u8 pub[65] = {4};
	BIGNUM *bd = d ? BN_bin2bn(d, 32, NULL) : NULL;
	if (xy) memcpy(pub + 1, xy, 64);
	else {
		EC_POINT *p = EC_POINT_new(grp());
		EC_POINT_mul(grp(), p, bd, NULL, NULL, NULL);
		EC_POINT_point2oct(grp(), p, POINT_CONVERSION_UNCOMPRESSED, pub, 65, NULL);
		EC_POINT_free(p);
	}
	OSSL_PARAM_BLD *b = OSSL_PARAM_BLD_new();
	OSSL_PARAM_BLD_push_utf8_string(b, "group", "SM2", 0);
	OSSL_PARAM_BLD_push_octet_string(b, "pub", pub, 65);
	if (d) OSSL_PARAM_BLD_push_BN(b, "priv", bd);
	EVP_PKEY *k = fromdata("SM2", b, d ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY);
	BN_clear_free(bd);
	return k;
}
/* the raw parts of an SM2 key, each where asked */
static void sm2raw(EVP_PKEY *k, u8 *d, u8 *xy) {
	u8 pub[65];
	size_t l;
	BIGNUM *b = NULL;
	if (xy) EVP_PKEY_get_octet_string_param(k, "pub", pub, 65, &l), memcpy(xy, pub + 1, 64);
	if (d) EVP_PKEY_get_bn_param(k, "priv", &b), BN_bn2binpad(b, d, 32), BN_clear_free(b);
}
static EVP_PKEY *sm2gen(void) { return EVP_PKEY_Q_keygen(NULL, NULL, "SM2"); }
/* signs a 32-byte hash as given: r || s */
static int sm2sign(EVP_PKEY *k, const u8 *h, u8 *rs) {
	u8 der[600];
	const u8 *p = der;
	int l = pk(k, 2, 0, h, 32, der);
	ECDSA_SIG *s = l < 0 ? NULL : d2i_ECDSA_SIG(NULL, &p, l);
	if (!s) return 0;
	BN_bn2binpad(ECDSA_SIG_get0_r(s), rs, 32), BN_bn2binpad(ECDSA_SIG_get0_s(s), rs + 32, 32);
	ECDSA_SIG_free(s);
	return 1;
}
static int sm2verify(EVP_PKEY *k, const u8 *h, const u8 *rs) {
	ECDSA_SIG *s = ECDSA_SIG_new();
	u8 der[80], *p = der;
	ECDSA_SIG_set0(s, BN_bin2bn(rs, 32, NULL), BN_bin2bn(rs + 32, 32, NULL));
	int l = i2d_ECDSA_SIG(s, &p);
	EVP_PKEY_CTX *c = EVP_PKEY_CTX_new(k, NULL);
	int ok = EVP_PKEY_verify_init(c) > 0 && EVP_PKEY_verify(c, der, l, h, 32) == 1;
	EVP_PKEY_CTX_free(c), ECDSA_SIG_free(s);
	return ok;
}
/* SM2 encryption in the byte form 04 || X || Y || hash || cipher (97 + n bytes); OpenSSL's form is
 * the DER SEQUENCE { X INTEGER, Y INTEGER, hash OCTET STRING, cipher OCTET STRING } */
static void sm2enc(EVP_PKEY *k, const u8 *m, int n, u8 *o) {
	u8 *der = malloc(n + 512);
	const u8 *p = der;
	STACK_OF(ASN1_TYPE) *s = d2i_ASN1_SEQUENCE_ANY(NULL, &p, pk(k, 0, 0, m, n, der));
	o[0] = 4;
	for (int i = 0; i < 2; i++) {
		BIGNUM *b = ASN1_INTEGER_to_BN(sk_ASN1_TYPE_value(s, i)->value.integer, NULL);
		BN_bn2binpad(b, o + 1 + 32 * i, 32), BN_free(b);
	}
	memcpy(o + 65, ASN1_STRING_get0_data(sk_ASN1_TYPE_value(s, 2)->value.octet_string), 32);
	memcpy(o + 97, ASN1_STRING_get0_data(sk_ASN1_TYPE_value(s, 3)->value.octet_string), n);
	sk_ASN1_TYPE_pop_free(s, ASN1_TYPE_free), free(der);
}
/* the other way: the plain text's length in o (room for n bytes), or -1 when the hash does not match */
static int sm2dec(EVP_PKEY *k, const u8 *c, int n, u8 *o) {
	if (n < 97) return -1;
	STACK_OF(ASN1_TYPE) *s = sk_ASN1_TYPE_new_null();
	for (int i = 0; i < 4; i++) {
		ASN1_TYPE *t = ASN1_TYPE_new();
		BIGNUM *b = BN_bin2bn(c + 1 + 32 * i, i < 2 ? 32 : 0, NULL);
		ASN1_STRING *v = i < 2 ? BN_to_ASN1_INTEGER(b, NULL) : ASN1_OCTET_STRING_new();
		if (i > 1) ASN1_OCTET_STRING_set(v, c + 1 + 32 * i, i < 3 ? 32 : n - 97);
		ASN1_TYPE_set(t, i < 2 ? V_ASN1_INTEGER : V_ASN1_OCTET_STRING, v);
		sk_ASN1_TYPE_push(s, t), BN_free(b);
	}
	u8 *der = NULL;
	int l = i2d_ASN1_SEQUENCE_ANY(s, &der), r = pk(k, 1, 0, der, l, o);
	sk_ASN1_TYPE_pop_free(s, ASN1_TYPE_free), OPENSSL_free(der);
	return r;
}
