/* Stand-in for skfproxy, the SKF driver of a USB crypto key, which can't be had here: one device kept in
 * memory for the life of the process, OpenSSL 3 doing the crypto, by the conventions of shared/STANDINS.md. */
#include "common.h"
#include "codes.h"
#include <pthread.h>
#include <time.h>

#define FN(name, ...) JNIEXPORT jint JNICALL Java_com_ralvalor_skfapi_SkfApi_##name(JNIEnv *e, jobject self, __VA_ARGS__)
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
#define DEVICE(h) if (!gh(h, DEV)) return SAR_INVALIDHANDLEERR

static struct { char label[33]; int locked, events, cancel, free; u8 rnd[8], key[16]; } dev = {.free = 65536, .key = "1234567812345678"};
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
/* version 1.0 */
static void ver(JNIEnv *e, jobject o, const char *n) {
	jobject v = geto(e, o, n, "Lcom/ralvalor/skfapi/bean/Version;");
	(*e)->SetByteField(e, v, fid(e, v, "major", "B"), 1);
}
static void setz(JNIEnv *e, jobject o, const char *n, const char *s) {
	jbyteArray a = geto(e, o, n, "[B");
	jbyte b[64] = {0};
	strncpy((char *)b, s, 63);
	(*e)->SetByteArrayRegion(e, a, 0, alen(e, a) < 64 ? alen(e, a) : 64, b);
}

FN(WaitForDevEvent, jbyteArray path, jintArray len, jintArray event) {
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
JNIEXPORT jint JNICALL Java_com_ralvalor_skfapi_SkfApi_CancelWaitForDevEvent(JNIEnv *e, jobject self) {
	pthread_mutex_lock(&mu);
	dev.cancel = 1;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
	return SAR_OK;
}
FN(EnumDev, jint pkcs11, jbyteArray list, jintArray size) {
	return out(e, list, size, NAME "\0", sizeof NAME + 1);
}
FN(GetDevState, jbyteArray name, jintArray state) {
	char s[64];
	text(e, name, s, sizeof s);
	put(e, state, !strcmp(s, NAME));
	return SAR_OK;
}
FN(ConnectDev, jbyteArray name, jlongArray ph) {
	char s[64];
	text(e, name, s, sizeof s);
	if (strcmp(s, NAME)) return SAR_DEV_NOT_FOUND;
	putl(e, ph, nh(DEV, NAME));
	return SAR_OK;
}
/* DisConnectDev, CloseApplication and CloseContainer free their handles */
static int closeh(jlong h, int kind) {
	if (!gh(h, kind)) return SAR_INVALIDHANDLEERR;
	ht[h].kind = 0;
	return SAR_OK;
}
FN(DisConnectDev, jlong h) { return closeh(h, DEV); }
FN(SetLabel, jlong h, jbyteArray label) {
	DEVICE(h);
	char s[64];
	if (text(e, label, s, sizeof s) > 32) return SAR_INVALIDPARAMERR;
	strcpy(dev.label, s);
	return SAR_OK;
}
FN(GetDevInfo, jlong h, jobject info) {
	DEVICE(h);
	const char *ints[] = {"algSymCap", "algAsymCap", "algHashCap", "devAuthAlgId", "totalSpace", "freeSpace", "maxECCBufferSize", "maxBufferSize"};
	int v[] = {0x8000070F /* the OR of the ids in ciphers[] */, SGD_RSA | SGD_SM2_1 | SGD_SM2_2 | SGD_SM2_3, SGD_SM3 | SGD_SHA1 | SGD_SHA256,
			   SGD_SM4_ECB, 65536, dev.free, 1024, 4096};
	for (int i = 0; i < 8; i++) seti(e, info, ints[i], v[i]);
	ver(e, info, "version"), ver(e, info, "hwVerison"), ver(e, info, "firmwareVersion");
	setz(e, info, "manufacturer", "stand-in"), setz(e, info, "issuer", "stubs"), setz(e, info, "label", dev.label);
	setz(e, info, "serialNumber", "1");
	return SAR_OK;
}
FN(LockDev, jlong h, jint ms) {
	DEVICE(h);
	struct timespec t;
	clock_gettime(CLOCK_REALTIME, &t);
	t.tv_nsec += ms % 1000 * 1000000L, t.tv_sec += ms / 1000 + t.tv_nsec / 1000000000, t.tv_nsec %= 1000000000;
	pthread_mutex_lock(&mu);
	while (dev.locked && !pthread_cond_timedwait(&cv, &mu, &t));
	int r = dev.locked ? SAR_TIMEOUTERR : SAR_OK;
	dev.locked = 1;
	pthread_mutex_unlock(&mu);
	return r;
}
FN(UnlockDev, jlong h) {
	DEVICE(h);
	pthread_mutex_lock(&mu);
	dev.locked = 0;
	pthread_cond_broadcast(&cv);
	pthread_mutex_unlock(&mu);
	return SAR_OK;
}
FN(Transmit, jlong h, jbyteArray cmd, jint n, jbyteArray resp, jintArray len) {
	DEVICE(h);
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
FN(GenRandom, jlong h, jbyteArray buf, jint n) {
	DEVICE(h);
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
	{SGD_SM4_ECB, EVP_sm4_ecb}, {SGD_SM4_CBC, EVP_sm4_cbc}, {SGD_SM4_CFB, EVP_sm4_cfb128}, {SGD_SM4_OFB, EVP_sm4_ofb},
	{SGD_3DES_ECB, EVP_des_ede_ecb}, {SGD_3DES_CBC, EVP_des_ede_cbc}, {SGD_3DES24_ECB, EVP_des_ede3_ecb},
	{SGD_3DES24_CBC, EVP_des_ede3_cbc}, {SGD_AES_ECB, EVP_aes_128_ecb}, {SGD_AES_CBC, EVP_aes_128_cbc}};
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
struct agr { struct con *c; int alg, idl; u8 r[32], R[64], *id; };
static jlong newkey(unsigned alg, const u8 *k) {
	struct key *s = calloc(1, sizeof *s);
	s->alg = alg;
	memcpy(s->k, k, keylen(alg));
	return nh(KEY, s);
}
/* ECC blobs: the numbers right-aligned in 64 bytes */
static void getxy(JNIEnv *e, jobject b, u8 *xy) { getn(e, b, "xCoordinate", xy, 32), getn(e, b, "yCoordinate", xy + 32, 32); }
static void setxy(JNIEnv *e, jobject b, const u8 *xy) {
	seti(e, b, "bitLen", 256), setn(e, b, "xCoordinate", xy, 32), setn(e, b, "yCoordinate", xy + 32, 32);
}
static int param(JNIEnv *e, jobject p, u8 *iv) {
	int n = geti(e, p, "IVLen");
	memset(iv, 0, 32);
	(*e)->GetByteArrayRegion(e, geto(e, p, "IV", "[B"), 0, n < 32 ? n : 32, (jbyte *)iv);
	return geti(e, p, "paddingType");
}

FN(SetSymmKey, jlong h, jbyteArray key, jint alg, jlongArray ph) {
	DEVICE(h);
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
FN(EncryptInit, jlong h, jobject p) { return cinit(e, h, p, 1); }
FN(DecryptInit, jlong h, jobject p) { return cinit(e, h, p, 0); }
#define CIPHER(name, fin) \
	FN(name, jlong h, jbyteArray in, jint n, jbyteArray b, jintArray l) { return cop(e, h, in, n, b, l, fin); }
CIPHER(Encrypt, 1) CIPHER(Decrypt, 1) CIPHER(EncryptUpdate, 0) CIPHER(DecryptUpdate, 0)
FN(EncryptFinal, jlong h, jbyteArray b, jintArray l) { return cop(e, h, NULL, 0, b, l, 1); }
FN(DecryptFinal, jlong h, jbyteArray b, jintArray l) { return cop(e, h, NULL, 0, b, l, 1); }

/* Z of a key x || y with an ID */
static void zof(JNIEnv *e, const u8 *xy, jbyteArray id, int idl, u8 *z) {
	u8 *i = bytes(e, id, idl);
	sm2z(i, idl, xy, z);
	free(i);
}
FN(DigestInit, jlong h, jint alg, jobject pub, jbyteArray id, jint idl, jlongArray ph) {
	DEVICE(h);
	const EVP_MD *md = alg == SGD_SM3 ? EVP_sm3() : alg == SGD_SHA1 ? EVP_sha1() : alg == SGD_SHA256 ? EVP_sha256() : NULL;
	if (!md) return SAR_NOSUPPORTYETERR;
	EVP_MD_CTX *m = EVP_MD_CTX_new();
	EVP_DigestInit_ex(m, md, NULL);
	if (alg == SGD_SM3 && pub && idl > 0) {
		u8 xy[64], z[32];
		getxy(e, pub, xy), zof(e, xy, id, idl, z), EVP_DigestUpdate(m, z, 32);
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
FN(Digest, jlong h, jbyteArray in, jint n, jbyteArray b, jintArray l) { return dig(e, h, in, n, b, l, 1); }
FN(DigestUpdate, jlong h, jbyteArray in, jint n) { return dig(e, h, in, n, NULL, NULL, 0); }
FN(DigestFinal, jlong h, jbyteArray b, jintArray l) { return dig(e, h, NULL, 0, b, l, 1); }

FN(MacInit, jlong h, jobject p, jlongArray ph) {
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
FN(Mac, jlong h, jbyteArray in, jint n, jbyteArray b, jintArray l) { return mac(e, h, in, n, b, l, 1); }
FN(MacUpdate, jlong h, jbyteArray in, jint n) { return mac(e, h, in, n, NULL, NULL, 0); }
FN(MacFinal, jlong h, jbyteArray b, jintArray l) { return mac(e, h, NULL, 0, b, l, 1); }

FN(CloseHandle, jlong h) {
	if (gh(h, HASH)) EVP_MD_CTX_free(ht[h].p);
	else if (gh(h, KEY)) EVP_CIPHER_CTX_free(((struct key *)ht[h].p)->x), free(ht[h].p);
	else if (gh(h, MAC)) free(((struct mac *)ht[h].p)->buf), free(ht[h].p);
	else if (gh(h, AGR)) free(((struct agr *)ht[h].p)->id), free(ht[h].p);
	else return SAR_INVALIDHANDLEERR;
	ht[h].kind = 0;
	return SAR_OK;
}

/* device authentication: SM4-ECB under the device key of the last random's first 8 bytes, zero-padded */
FN(DevAuth, jlong h, jbyteArray data, jint n) {
	DEVICE(h);
	u8 r[16] = {0}, c[32], *a = bytes(e, data, n);
	memcpy(r, dev.rnd, 8);
	crypt(SGD_SM4_ECB, dev.key, NULL, 0, 1, r, 16, c);
	ht[h].auth = n == 16 && !memcmp(a, c, 16);
	free(a);
	return ht[h].auth ? SAR_OK : SAR_FAIL;
}
FN(ChangeDevAuthKey, jlong h, jbyteArray key, jint n) {
	DEVICE(h);
	if (!ht[h].auth) return SAR_FAIL;
	if (n != 16) return SAR_INVALIDPARAMERR;
	(*e)->GetByteArrayRegion(e, key, 0, 16, (jbyte *)dev.key);
	return SAR_OK;
}

/* applications, with their PINs, files and containers; a free slot has an empty name */
struct file { char name[33]; int size, rd, wr; u8 *data; };
struct con { char name[33]; int type, cl[2]; EVP_PKEY *k[2]; u8 *cert[2]; struct app *app; };
static struct app { char name[33], pin[2][17]; int max[2], left[2], dflt[2], login[2], cfr; struct file f[16]; struct con c[8]; } apps[32];
#define NAMES(a, n) (char *)(a), sizeof *(a), n
static int find(const char *p, int step, int n, const char *s) {
	for (int i = 0; i < n; i++, p += step)
		if (!strcmp(p, s)) return i;
	return -1;
}
static int names(JNIEnv *e, jbyteArray b, jintArray l, const char *p, int step, int n) {
	char s[600];
	int k = 0;
	for (int i = 0; i < n; i++, p += step)
		if (*p) k += sprintf(s + k, "%s", p) + 1;
	s[k++] = 0;
	return out(e, b, l, s, k);
}
/* the slot named by a byte[], or -1 */
static int slot(JNIEnv *e, jbyteArray name, const char *p, int step, int n) {
	char s[33];
	return text(e, name, s, 33) ? find(p, step, n, s) : -1;
}
/* handles into memory that is cleared go with it */
static void drop(void *p, size_t n) {
	for (int i = 1; i < 1024; i++)
		if ((char *)ht[i].p >= (char *)p && (char *)ht[i].p < (char *)p + n) ht[i].kind = 0;
}
static void clearcon(struct con *c) {
	EVP_PKEY_free(c->k[0]), EVP_PKEY_free(c->k[1]), free(c->cert[0]), free(c->cert[1]);
	drop(c, sizeof *c);
	memset(c, 0, sizeof *c);
}
static int right(struct app *a, int r) {
	return r == SECURE_ANYONE_ACCOUNT || (r & SECURE_USER_ACCOUNT && a->login[1]) || (r & SECURE_ADM_ACCOUNT && a->login[0]);
}

FN(CreateApplication, jlong h, jbyteArray name, jbyteArray apin, jint ar, jbyteArray upin, jint ur, jint rights, jlongArray ph) {
	DEVICE(h);
	char s[33];
	int i = find(NAMES(apps, 32), "");
	if (!ht[h].auth) return SAR_FAIL;
	if (!text(e, name, s, 33)) return SAR_APPLICATION_NAME_INVALID;
	if (find(NAMES(apps, 32), s) >= 0) return SAR_APPLICATION_EXISTS;
	if (i < 0) return SAR_NO_ROOM;
	struct app *a = apps + i;
	strcpy(a->name, s);
	text(e, apin, a->pin[0], 17), text(e, upin, a->pin[1], 17);
	a->max[0] = a->left[0] = ar, a->max[1] = a->left[1] = ur, a->dflt[0] = a->dflt[1] = 1, a->cfr = rights;
	putl(e, ph, nh(APP, a));
	return SAR_OK;
}
FN(DeleteApplication, jlong h, jbyteArray name) {
	DEVICE(h);
	int i = slot(e, name, NAMES(apps, 32));
	if (!ht[h].auth) return SAR_FAIL;
	if (i < 0) return SAR_APPLICATION_NOT_EXISTS;
	for (int j = 0; j < 16; j++) dev.free += apps[i].f[j].size, free(apps[i].f[j].data);
	for (int j = 0; j < 8; j++) clearcon(apps[i].c + j);
	drop(apps + i, sizeof *apps);
	memset(apps + i, 0, sizeof *apps);
	return SAR_OK;
}
FN(EnumApplication, jlong h, jbyteArray b, jintArray l) {
	DEVICE(h);
	return names(e, b, l, NAMES(apps, 32));
}
FN(OpenApplication, jlong h, jbyteArray name, jlongArray ph) {
	DEVICE(h);
	int i = slot(e, name, NAMES(apps, 32));
	if (i < 0) return SAR_APPLICATION_NOT_EXISTS;
	putl(e, ph, nh(APP, apps + i));
	return SAR_OK;
}
FN(CloseApplication, jlong h) { return closeh(h, APP); }

/* a PIN check: the right PIN logs its type in and restores the tries, a wrong one lowers them */
static int pin(JNIEnv *e, struct app *a, int t, jbyteArray p, jintArray rc) {
	char s[17];
	if (t != 0 && t != 1) return SAR_USER_TYPE_INVALID;
	text(e, p, s, 17);
	if (a->left[t] && !strcmp(s, a->pin[t])) {
		a->left[t] = a->max[t], a->login[t] = 1;
		return SAR_OK;
	}
	if (a->left[t]) a->left[t]--;
	put(e, rc, a->left[t]);
	return a->left[t] ? SAR_PIN_INCORRECT : SAR_PIN_LOCKED;
}
FN(VerifyPIN, jlong h, jint t, jbyteArray p, jintArray rc) {
	GET(struct app, a, h, APP);
	return pin(e, a, t, p, rc);
}
FN(ChangePIN, jlong h, jint t, jbyteArray old, jbyteArray pnew, jintArray rc) {
	GET(struct app, a, h, APP);
	int r = pin(e, a, t, old, rc);
	if (!r) text(e, pnew, a->pin[t], 17), a->dflt[t] = 0;
	return r;
}
FN(GetPINInfo, jlong h, jint t, jintArray max, jintArray left, jintArray dflt) {
	GET(struct app, a, h, APP);
	if (t != 0 && t != 1) return SAR_USER_TYPE_INVALID;
	put(e, max, a->max[t]), put(e, left, a->left[t]), put(e, dflt, a->dflt[t]);
	return SAR_OK;
}
FN(UnblockPIN, jlong h, jbyteArray apin, jbyteArray upin, jintArray rc) {
	GET(struct app, a, h, APP);
	int r = pin(e, a, 0, apin, rc);
	if (!r) text(e, upin, a->pin[1], 17), a->left[1] = a->max[1], a->dflt[1] = 0;
	return r;
}
FN(ClearSecureState, jlong h) {
	GET(struct app, a, h, APP);
	a->login[0] = a->login[1] = 0;
	return SAR_OK;
}

FN(CreateFile, jlong h, jbyteArray name, jint size, jint rd, jint wr) {
	GET(struct app, a, h, APP);
	char s[33];
	int i = find(NAMES(a->f, 16), "");
	if (!right(a, a->cfr)) return SAR_NOCREATEFILE_RIGHT;
	if (!text(e, name, s, 33) || i < 0) return SAR_INVALIDPARAMERR;
	if (find(NAMES(a->f, 16), s) >= 0) return SAR_FILE_ALREADY_EXIST;
	if (size > dev.free) return SAR_NO_ROOM;
	struct file *f = a->f + i;
	strcpy(f->name, s);
	f->size = size, f->rd = rd, f->wr = wr, f->data = calloc(size + 1, 1), dev.free -= size;
	return SAR_OK;
}
/* the named file of the application */
#define FILE_(f, name) \
	GET(struct app, a, h, APP); \
	int i_ = slot(e, name, NAMES(a->f, 16)); \
	if (i_ < 0) return SAR_FILE_NOT_EXIST; \
	struct file *f = a->f + i_
#define RIGHT(a, r) if (!right(a, r)) return SAR_USER_NOT_LOGGED_IN
#define LOGIN(a) RIGHT(a, SECURE_USER_ACCOUNT)
/* a container with the user logged in (CON_: and its key n, 0 signing, 1 encryption) */
#define CONTAINER(c, h) GET(struct con, c, h, CON); LOGIN(c->app)
#define CON_(c, h, n) CONTAINER(c, h); if (!c->k[n]) return SAR_KEYNOTFOUNTERR
FN(DeleteFile, jlong h, jbyteArray name) {
	FILE_(f, name);
	RIGHT(a, f->wr);
	dev.free += f->size;
	free(f->data);
	memset(f, 0, sizeof *f);
	return SAR_OK;
}
FN(WriteFile, jlong h, jbyteArray name, jint off, jbyteArray data, jint n) {
	FILE_(f, name);
	RIGHT(a, f->wr);
	if (off < 0 || n < 0 || off + n > f->size) return SAR_INDATALENERR;
	(*e)->GetByteArrayRegion(e, data, 0, n, (jbyte *)f->data + off);
	return SAR_OK;
}
FN(ReadFile, jlong h, jbyteArray name, jint off, jint size, jbyteArray b, jintArray l) {
	FILE_(f, name);
	RIGHT(a, f->rd);
	if (off < 0 || off > f->size) return SAR_INDATALENERR;
	return out(e, b, l, f->data + off, size < f->size - off ? size : f->size - off);
}
FN(GetFileInfo, jlong h, jbyteArray name, jobject info) {
	FILE_(f, name);
	setz(e, info, "fileName", f->name);
	seti(e, info, "fileSize", f->size), seti(e, info, "readRights", f->rd), seti(e, info, "writeRights", f->wr);
	return SAR_OK;
}
FN(EnumFiles, jlong h, jbyteArray b, jintArray l) {
	GET(struct app, a, h, APP);
	return names(e, b, l, NAMES(a->f, 16));
}

FN(CreateContainer, jlong h, jbyteArray name, jlongArray ph) {
	GET(struct app, a, h, APP);
	LOGIN(a);
	char s[33];
	int i = find(NAMES(a->c, 8), "");
	if (!text(e, name, s, 33) || i < 0) return SAR_INVALIDPARAMERR;
	strcpy(a->c[i].name, s);
	a->c[i].app = a;
	putl(e, ph, nh(CON, a->c + i));
	return SAR_OK;
}
FN(OpenContainer, jlong h, jbyteArray name, jlongArray ph) {
	GET(struct app, a, h, APP);
	int i = slot(e, name, NAMES(a->c, 8));
	if (i < 0) return SAR_INVALIDPARAMERR;
	putl(e, ph, nh(CON, a->c + i));
	return SAR_OK;
}
FN(DeleteContainer, jlong h, jbyteArray name) {
	GET(struct app, a, h, APP);
	LOGIN(a);
	int i = slot(e, name, NAMES(a->c, 8));
	if (i < 0) return SAR_INVALIDPARAMERR;
	clearcon(a->c + i);
	return SAR_OK;
}
FN(EnumContainer, jlong h, jbyteArray b, jintArray l) {
	GET(struct app, a, h, APP);
	return names(e, b, l, NAMES(a->c, 8));
}
FN(CloseContainer, jlong h) { return closeh(h, CON); }
FN(GetContainerType, jlong h, jintArray t) {
	GET(struct con, c, h, CON);
	put(e, t, c->type);
	return SAR_OK;
}
FN(ImportCertificate, jlong h, jint sign, jbyteArray cert, jint n) {
	CONTAINER(c, h);
	free(c->cert[!sign]);
	c->cert[!sign] = bytes(e, cert, n), c->cl[!sign] = n;
	return SAR_OK;
}
FN(ExportCertificate, jlong h, jint sign, jbyteArray b, jintArray l) {
	GET(struct con, c, h, CON);
	if (!c->cert[!sign]) return SAR_CERTNOTFOUNTERR;
	return out(e, b, l, c->cert[!sign], c->cl[!sign]);
}

/* RSA: blob fields and the OpenSSL parameters they hold; 2 for a public key, 8 for a private one */
static const char *rf[] = {"modulus", "publicExponent", "privateExponent", "prime1", "prime2", "prime1Exponent", "prime2Exponent", "coefficient"};
static const char *rp[] = {"n", "e", "d", "rsa-factor1", "rsa-factor2", "rsa-exponent1", "rsa-exponent2", "rsa-coefficient1"};
static EVP_PKEY *rsakey(JNIEnv *e, jobject b, int n) {
	OSSL_PARAM_BLD *p = OSSL_PARAM_BLD_new();
	BIGNUM *x[8];
	for (int i = 0; i < n; i++) {
		jbyteArray a = geto(e, b, rf[i], "[B");
		u8 *v = bytes(e, a, alen(e, a));
		OSSL_PARAM_BLD_push_BN(p, rp[i], x[i] = BN_bin2bn(v, alen(e, a), NULL));
		free(v);
	}
	EVP_PKEY *k = fromdata("RSA", p, n > 2 ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY);
	while (n--) BN_clear_free(x[n]);
	return k;
}
static void rsafill(JNIEnv *e, jobject b, EVP_PKEY *k, int n) {
	u8 v[256];
	seti(e, b, "algID", SGD_RSA), seti(e, b, "bitLen", EVP_PKEY_get_bits(k));
	for (int i = 0; i < n; i++) {
		BIGNUM *x = NULL;
		int l = alen(e, geto(e, b, rf[i], "[B"));
		EVP_PKEY_get_bn_param(k, rp[i], &x);
		BN_bn2binpad(x, v, l);
		setn(e, b, rf[i], v, l);
		BN_clear_free(x);
	}
}
#define BITS(n) if (n != 1024 && n != 2048) return SAR_MODULUSLENERR
/* a container's key in its byte form: RSA algID, bitLen, modulus(256), exponent(4); ECC bitLen, X(64), Y(64) */
static int pubform(EVP_PKEY *k, u8 *o) {
	BIGNUM *x = NULL;
	memset(o, 0, 268);
	if (!EVP_PKEY_is_a(k, "RSA")) {
		u8 xy[64];
		sm2raw(k, NULL, xy);
		le(o, 256), memcpy(o + 36, xy, 32), memcpy(o + 100, xy + 32, 32);
		return 132;
	}
	le(o, SGD_RSA), le(o + 4, EVP_PKEY_get_bits(k));
	EVP_PKEY_get_bn_param(k, "n", &x), BN_bn2binpad(x, o + 8, 256), BN_free(x), x = NULL;
	EVP_PKEY_get_bn_param(k, "e", &x), BN_bn2binpad(x, o + 264, 4), BN_free(x);
	return 268;
}

FN(GenRSAKeyPair, jlong h, jint bits, jobject blob) {
	CONTAINER(c, h);
	BITS(bits);
	EVP_PKEY_free(c->k[0]);
	c->k[0] = EVP_RSA_gen(bits), c->type = 1;
	rsafill(e, blob, c->k[0], 2);
	return SAR_OK;
}
FN(GenExtRSAKey, jlong h, jint bits, jobject blob) {
	DEVICE(h);
	BITS(bits);
	EVP_PKEY *k = EVP_RSA_gen(bits);
	rsafill(e, blob, k, 8);
	EVP_PKEY_free(k);
	return SAR_OK;
}
FN(ExportPublicKey, jlong h, jint sign, jbyteArray b, jintArray l) {
	GET(struct con, c, h, CON);
	u8 o[268];
	if (!c->k[!sign]) return SAR_KEYNOTFOUNTERR;
	return out(e, b, l, o, pubform(c->k[!sign], o));
}
FN(ImportRSAKeyPair, jlong h, jint alg, jbyteArray wrapped, jint wl, jbyteArray data, jint dl) {
	CON_(c, h, 0);
	if (!cipher(alg)) return SAR_NOSUPPORTYETERR;
	u8 *w = bytes(e, wrapped, wl), *d = bytes(e, data, dl), k[wl + 512], *der = malloc(dl + 32);
	int n = pk(c->k[0], 1, RSA_PKCS1_PADDING, w, wl, k) < keylen(alg) ? -1 : crypt((alg & ~0xFFu) | 1, k, NULL, 1, 0, d, dl, der);
	const u8 *p = der;
	EVP_PKEY *key = n < 0 ? NULL : d2i_AutoPrivateKey(NULL, &p, n);
	free(w), free(d), free(der);
	if (!key) return SAR_FAIL;
	EVP_PKEY_free(c->k[1]);
	c->k[1] = key, c->type = 1;
	return SAR_OK;
}
FN(RSASignData, jlong h, jbyteArray data, jint n, jbyteArray b, jintArray l) {
	CON_(c, h, 0);
	u8 *d = bytes(e, data, n), o[n + 512];
	int sl = pk(c->k[0], 2, RSA_PKCS1_PADDING, d, n, o);
	free(d);
	return sl < 0 ? SAR_INDATALENERR : out(e, b, l, o, sl);
}
FN(RSAVerify, jlong h, jobject blob, jbyteArray data, jint n, jbyteArray sig, jint sl) {
	DEVICE(h);
	EVP_PKEY *k = rsakey(e, blob, 2);
	u8 *m = bytes(e, data, n), *s = bytes(e, sig, sl), o[sl + 512];
	int ok = pk(k, 3, RSA_PKCS1_PADDING, s, sl, o) == n && !memcmp(o, m, n);
	EVP_PKEY_free(k), free(m), free(s);
	return ok ? SAR_OK : SAR_HASHNOTEQUALERR;
}
/* the bare RSA operation with the key in the blob: public (2 fields) or private (8) */
static int rawrsa(JNIEnv *e, jlong h, jobject blob, int fields, jbyteArray in, int n, jbyteArray b, jintArray l) {
	DEVICE(h);
	EVP_PKEY *k = rsakey(e, blob, fields);
	u8 *i = bytes(e, in, n), o[n + 512];
	int ol = pk(k, fields > 2, RSA_NO_PADDING, i, n, o);
	EVP_PKEY_free(k), free(i);
	return ol < 0 ? SAR_INDATALENERR : out(e, b, l, o, ol);
}
FN(ExtRSAPubKeyOperation, jlong h, jobject blob, jbyteArray in, jint n, jbyteArray b, jintArray l) { return rawrsa(e, h, blob, 2, in, n, b, l); }
FN(ExtRSAPriKeyOperation, jlong h, jobject blob, jbyteArray in, jint n, jbyteArray b, jintArray l) { return rawrsa(e, h, blob, 8, in, n, b, l); }
FN(RSAExportSessionKey, jlong h, jint alg, jobject blob, jbyteArray b, jintArray l, jlongArray ph) {
	CONTAINER(c, h);
	if (!cipher(alg)) return SAR_NOSUPPORTYETERR;
	u8 k[32], o[600];
	EVP_PKEY *pub = rsakey(e, blob, 2);
	RAND_bytes(k, 32);
	int r = out(e, b, l, o, pk(pub, 0, RSA_PKCS1_PADDING, k, keylen(alg), o));
	EVP_PKEY_free(pub);
	if (!r && b) putl(e, ph, newkey(alg, k));
	return r;
}
FN(ImportSessionKey, jlong h, jint alg, jbyteArray wrapped, jint wl, jlongArray ph) {
	CON_(c, h, 1);
	if (!cipher(alg)) return SAR_NOSUPPORTYETERR;
	u8 *w = bytes(e, wrapped, wl), k[wl + 512];
	int n = EVP_PKEY_is_a(c->k[1], "RSA") ? pk(c->k[1], 1, RSA_PKCS1_PADDING, w, wl, k) : sm2dec(c->k[1], w, wl, k);
	free(w);
	if (n < keylen(alg)) return SAR_FAIL;
	putl(e, ph, newkey(alg, k));
	return SAR_OK;
}

static EVP_PKEY *eccpub(JNIEnv *e, jobject b) {
	u8 xy[64];
	getxy(e, b, xy);
	return sm2key(NULL, xy);
}
/* an EccCipherBlob from or to the byte form 04 || X || Y || hash || cipher (the blob's getSM2Cipher()) */
static void setcipher(JNIEnv *e, jobject b, const u8 *c, int n) {
	jbyteArray a = (*e)->NewByteArray(e, n);
	(*e)->SetByteArrayRegion(e, a, 0, n, (jbyte *)c + 97);
	(*e)->SetObjectField(e, b, fid(e, b, "cipher", "[B"), a);
	seti(e, b, "cipherLen", n), setn(e, b, "xCoordinate", c + 1, 32), setn(e, b, "yCoordinate", c + 33, 32), setn(e, b, "hash", c + 65, 32);
}
static u8 *getcipher(JNIEnv *e, jobject b, int *n) {
	jbyteArray a = (*e)->CallObjectMethod(e, b, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, b), "getSM2Cipher", "()[B"));
	return bytes(e, a, *n = alen(e, a));
}

FN(GenECCKeyPair, jlong h, jint alg, jobject blob) {
	CONTAINER(c, h);
	u8 xy[64];
	EVP_PKEY_free(c->k[0]);
	c->k[0] = sm2gen(), c->type = 2;
	sm2raw(c->k[0], NULL, xy);
	setxy(e, blob, xy);
	return SAR_OK;
}
FN(ImportECCKeyPair, jlong h, jobject env) {
	CON_(c, h, 0);
	int alg = geti(e, env, "ulSymmAlgID"), n;
	if (!cipher(alg)) return SAR_NOSUPPORTYETERR;
	u8 *w = getcipher(e, geto(e, env, "eccCipherBlob", "Lcom/ralvalor/skfapi/EccCipherBlob;"), &n), k[n], ep[64], d[96], xy[64];
	getn(e, env, "cbEncryptedPriKey", ep, 64);
	getxy(e, geto(e, env, "pubKey", "Lcom/ralvalor/skfapi/EccPublicKeyBlob;"), xy);
	int ok = sm2dec(c->k[0], w, n, k) >= keylen(alg) && crypt((alg & ~0xFFu) | 1, k, NULL, 0, 0, ep, 64, d) == 64;
	free(w);
	if (!ok) return SAR_FAIL;
	EVP_PKEY_free(c->k[1]);
	c->k[1] = sm2key(d + 32, xy), c->type = 2;
	return SAR_OK;
}
/* signs a 32-byte hash as given */
static int eccsign(JNIEnv *e, EVP_PKEY *k, jbyteArray data, int n, jobject sig) {
	u8 m[32], rs[64];
	if (n != 32) return SAR_INDATALENERR;
	(*e)->GetByteArrayRegion(e, data, 0, 32, (jbyte *)m);
	if (!sm2sign(k, m, rs)) return SAR_FAIL;
	setn(e, sig, "r", rs, 32), setn(e, sig, "s", rs + 32, 32);
	return SAR_OK;
}
static int eccverify(JNIEnv *e, jlong h, jobject pub, jbyteArray data, int n, jobject sig) {
	DEVICE(h);
	u8 m[32], rs[64];
	if (n != 32) return SAR_INDATALENERR;
	(*e)->GetByteArrayRegion(e, data, 0, 32, (jbyte *)m);
	getn(e, sig, "r", rs, 32), getn(e, sig, "s", rs + 32, 32);
	EVP_PKEY *k = eccpub(e, pub);
	int ok = sm2verify(k, m, rs);
	EVP_PKEY_free(k);
	return ok ? SAR_OK : SAR_HASHNOTEQUALERR;
}
/* the private key of an EccPrivateKeyBlob */
static EVP_PKEY *eccpri(JNIEnv *e, jobject b) {
	u8 d[32];
	getn(e, b, "privateKey", d, 32);
	return sm2key(d, NULL);
}
FN(ECCSignData, jlong h, jbyteArray data, jint n, jobject sig) {
	CON_(c, h, 0);
	return eccsign(e, c->k[0], data, n, sig);
}
FN(ExtECCSign, jlong h, jobject pri, jbyteArray data, jint n, jobject sig) {
	DEVICE(h);
	EVP_PKEY *k = eccpri(e, pri);
	int r = eccsign(e, k, data, n, sig);
	EVP_PKEY_free(k);
	return r;
}
FN(ECCVerify, jlong h, jobject pub, jbyteArray data, jint n, jobject sig) { return eccverify(e, h, pub, data, n, sig); }
FN(ExtECCVerify, jlong h, jobject pub, jbyteArray data, jint n, jobject sig) { return eccverify(e, h, pub, data, n, sig); }
FN(ExtECCEncrypt, jlong h, jobject pub, jbyteArray plain, jint n, jobject blob) {
	DEVICE(h);
	EVP_PKEY *k = eccpub(e, pub);
	u8 *m = bytes(e, plain, n), *c = malloc(n + 97);
	sm2enc(k, m, n, c);
	setcipher(e, blob, c, n);
	EVP_PKEY_free(k), free(m), free(c);
	return SAR_OK;
}
FN(ExtECCDecrypt, jlong h, jobject pri, jobject blob, jbyteArray b, jintArray l) {
	DEVICE(h);
	int n;
	EVP_PKEY *k = eccpri(e, pri);
	u8 *c = getcipher(e, blob, &n), m[n];
	int r = sm2dec(k, c, n, m);
	EVP_PKEY_free(k), free(c);
	return r < 0 ? SAR_HASHNOTEQUALERR : out(e, b, l, m, r);
}
FN(ECCExportSessionKey, jlong h, jint alg, jobject pub, jobject blob, jlongArray ph) {
	CONTAINER(c, h);
	if (!cipher(alg)) return SAR_NOSUPPORTYETERR;
	u8 k[32], w[129];
	EVP_PKEY *p = eccpub(e, pub);
	RAND_bytes(k, 32);
	sm2enc(p, k, keylen(alg), w);
	setcipher(e, blob, w, keylen(alg));
	EVP_PKEY_free(p);
	putl(e, ph, newkey(alg, k));
	return SAR_OK;
}

/* SM2 key exchange, GM/T 0003.3 without the optional hashes: with x' = 2^127 + (x mod 2^127),
 * t = d + x'(R) r, U = t (P + x'(Rp) Rp), the key is SM3(xU || yU || ZA || ZB || 00000001) (keys here are at most 32 bytes) */
static EC_POINT *point(const u8 *xy) {
	u8 b[65] = {4};
	EC_POINT *p = EC_POINT_new(grp());
	memcpy(b + 1, xy, 64);
	EC_POINT_oct2point(grp(), p, b, 65, NULL);
	return p;
}
static BIGNUM *xbar(const u8 *xy) {
	BIGNUM *x = BN_bin2bn(xy, 32, NULL);
	BN_mask_bits(x, 127), BN_set_bit(x, 127);
	return x;
}
static jlong agree(struct con *c, int alg, const u8 *r, const u8 *R, const u8 *P, const u8 *Rp, const u8 *za, const u8 *zb) {
	BN_CTX *x = BN_CTX_new();
	u8 d[32], u[133], k[32];
	sm2raw(c->k[1], d, NULL);
	BIGNUM *t = xbar(R), *rb = BN_bin2bn(r, 32, NULL), *db = BN_bin2bn(d, 32, NULL), *xp = xbar(Rp);
	EC_POINT *q = point(Rp), *pp = point(P);
	BN_mod_mul(t, t, rb, EC_GROUP_get0_order(grp()), x), BN_mod_add(t, t, db, EC_GROUP_get0_order(grp()), x);
	EC_POINT_mul(grp(), q, NULL, q, xp, x), EC_POINT_add(grp(), q, q, pp, x), EC_POINT_mul(grp(), q, NULL, q, t, x);
	EC_POINT_point2oct(grp(), q, POINT_CONVERSION_UNCOMPRESSED, u, 65, x);
	memcpy(u + 65, za, 32), memcpy(u + 97, zb, 32), memcpy(u + 129, "\0\0\0\1", 4);
	EVP_Digest(u + 1, 132, k, NULL, EVP_sm3(), NULL);
	BN_free(t), BN_free(rb), BN_clear_free(db), BN_free(xp), EC_POINT_free(q), EC_POINT_free(pp), BN_CTX_free(x);
	return newkey(alg, k);
}
/* a temporary key pair: r and R */
static void temp(u8 *r, u8 *R) {
	EVP_PKEY *t = sm2gen();
	sm2raw(t, r, R);
	EVP_PKEY_free(t);
}
FN(GenerateAgreementDataWithECC, jlong h, jint alg, jobject tmp, jbyteArray id, jint idl, jlongArray ph) {
	CON_(c, h, 1);
	if (!cipher(alg)) return SAR_NOSUPPORTYETERR;
	struct agr *a = calloc(1, sizeof *a);
	a->c = c, a->alg = alg, a->idl = idl, a->id = bytes(e, id, idl);
	temp(a->r, a->R);
	setxy(e, tmp, a->R);
	putl(e, ph, nh(AGR, a));
	return SAR_OK;
}
FN(GenerateAgreementDataAndKeyWithECC, jlong h, jint alg, jobject spub, jobject stmp, jobject tmp, jbyteArray id, jint idl, jbyteArray sid, jint sidl, jlongArray ph) {
	CON_(c, h, 1);
	if (!cipher(alg)) return SAR_NOSUPPORTYETERR;
	u8 r[32], R[64], P[64], PA[64], RA[64], za[32], zb[32];
	temp(r, R);
	setxy(e, tmp, R);
	sm2raw(c->k[1], NULL, P), getxy(e, spub, PA), getxy(e, stmp, RA);
	zof(e, PA, sid, sidl, za), zof(e, P, id, idl, zb);
	putl(e, ph, agree(c, alg, r, R, PA, RA, za, zb));
	return SAR_OK;
}
FN(GenerateKeyWithECC, jlong h, jobject rpub, jobject rtmp, jbyteArray rid, jint ridl, jlongArray ph) {
	GET(struct agr, a, h, AGR);
	u8 P[64], PB[64], RB[64], za[32], zb[32];
	sm2raw(a->c->k[1], NULL, P), getxy(e, rpub, PB), getxy(e, rtmp, RB);
	sm2z(a->id, a->idl, P, za), zof(e, PB, rid, ridl, zb);
	putl(e, ph, agree(a->c, a->alg, a->r, a->R, PB, RB, za, zb));
	return SAR_OK;
}
