/* Stand-in for xdjavhsmdemo, a virtual HSM client whose server approves initialisation and PIN
 * unblocking; neither can be had here. The store is vhsm.conf in the folder growPath, a key=value a
 * line; the server's part is its state line, which only a person or a test changes from
 * VHSM_APPLY_NOAPPROVE to VHSM_APPLY_APPROVED or VHSM_APPLY_REJECT. SM2 runs on OpenSSL 3. */
#include "common.h"
#include "codes.h"
#include <stdio.h>

#define FN(name, ...) JNIEXPORT jint JNICALL Java_com_ralvalor_vhsm_XdjaVHSM_##name(JNIEnv *e, jobject self, __VA_ARGS__)
enum { STATE, OP, PIN, NAME, PHONE, CORP, MARK };
static const char *keys[] = {"state", "op", "pin", "name", "phone", "corp", "mark"};
static const char *states[] = {"VHSM_APPLY_NOTAPPLY", "VHSM_APPLY_NOAPPROVE", "VHSM_APPLY_APPROVED", "VHSM_APPLY_REJECT"};
static char ready[128]; /* the PIN of the store made ready in this process */

static void str(JNIEnv *e, jstring s, char *o) {
	const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : "";
	snprintf(o, 128, "%s", c);
	if (s) (*e)->ReleaseStringUTFChars(e, s, c);
}
/* a ready HSM and its PIN */
static int check(JNIEnv *e, jstring pin) {
	char p[128];
	str(e, pin, p);
	return !*ready ? XKR_DEV_ERR : strcmp(p, ready) ? XKR_INVALID_PARA : XKR_OK;
}

FN(initVHSM, jobject type, jstring dir, jstring pinIn, jint sm2Type, jobject memo) {
	int op = (*e)->CallIntMethod(e, type, (*e)->GetMethodID(e, (*e)->GetObjectClass(e, type), "ordinal", "()I"));
	char path[300], line[300], pin[128], v[7][128] = {{0}}, *eq;
	str(e, dir, path);
	strcat(path, "/vhsm.conf");
	str(e, pinIn, pin);
	FILE *f = fopen(path, "r");
	while (f && fgets(line, sizeof line, f))
		for (int i = 0; i < 7 && (eq = strchr(line, '=')); i++)
			if (!strncmp(line, keys[i], eq - line) && strlen(keys[i]) == eq - line) eq[strcspn(eq, "\n")] = 0, strcpy(v[i], eq + 1);
	if (f) fclose(f);
	int st = 0, r = XKR_SERVER_ERROR; /* a step out of turn */
	while (st < 3 && *v[STATE] && strcmp(v[STATE], states[st])) st++;
	if (op == 0) r = XKR_OK; /* VHSM_OP_QUERY */
	else if (op == 1 && st == 3) st = 0, *v[OP] = 0, r = XKR_OK; /* VHSM_OP_REJECT_FEEDBACK */
	else if (op == 2 && st == 0 && !*v[PIN]) { /* VHSM_OP_APPLY_INIT */
		for (int i = NAME; i <= MARK; i++) str(e, memo ? geto(e, memo, keys[i], "Ljava/lang/String;") : NULL, v[i]);
		r = *v[NAME] && *v[PHONE] && *v[CORP] ? XKR_OK : XKR_INVALID_PARA;
		st = 1, strcpy(v[OP], "init");
	} else if ((op == 3 || op == 6) && st == 2 && !strcmp(v[OP], op == 3 ? "init" : "unblock") && *pin) /* VHSM_OP_INIT, VHSM_OP_UNBLOCKPIN */
		strcpy(v[PIN], pin), *v[OP] = 0, r = XKR_OK;
	else if (op == 4 && *v[PIN]) r = strcmp(pin, v[PIN]) ? XKR_INVALID_PARA : XKR_OK; /* VHSM_OP_LOAD */
	else if (op == 5 && *v[PIN] && !*v[OP]) st = 1, strcpy(v[OP], "unblock"), r = XKR_OK; /* VHSM_OP_APPLY_UNBLOCKPIN */
	if (!r && op != 0 && op != 4) {
		strcpy(v[STATE], states[st]);
		if (!(f = fopen(path, "w"))) return XKR_WRITE_FILE;
		for (int i = 0; i < 7; i++) fprintf(f, "%s=%s\n", keys[i], v[i]);
		fclose(f);
	}
	if (!r && (op == 3 || op == 4)) strcpy(ready, pin);
	if (memo && !r) {
		const char *sig = "Lcom/ralvalor/vhsm/XdjaVHSM$VHSM_APPLY_STATUS;";
		jclass c = (*e)->FindClass(e, "com/ralvalor/vhsm/XdjaVHSM$VHSM_APPLY_STATUS");
		(*e)->SetObjectField(e, memo, fid(e, memo, "state", sig), (*e)->GetStaticObjectField(e, c, (*e)->GetStaticFieldID(e, c, states[st], sig)));
	}
	return r;
}

static EVP_PKEY *key(JNIEnv *e, jobject pub, jobject pri, u8 *xy) {
	u8 d[32];
	if (pub) getn(e, pub, "x", xy, 32), getn(e, pub, "y", xy + 32, 32);
	if (pri) getn(e, pri, "d", d, 32);
	return sm2key(pri ? d : NULL, pub ? xy : NULL);
}
/* SM3(Z || message) with the default ID */
static void hash(JNIEnv *e, const u8 *xy, jbyteArray data, u8 *h) {
	int n = alen(e, data);
	u8 *m = malloc(n + 32);
	sm2z((const u8 *)"1234567812345678", 16, xy, m);
	(*e)->GetByteArrayRegion(e, data, 0, n, (jbyte *)m + 32);
	EVP_Digest(m, n + 32, h, NULL, EVP_sm3(), NULL);
	free(m);
}
FN(genKeyPair, jstring orgn, jstring pin, jstring dev, jstring app, jint mode, jint id, jobject pub, jobject pri) {
	int r = check(e, pin);
	u8 d[32], xy[64];
	if (r) return r;
	EVP_PKEY *k = sm2gen();
	sm2raw(k, d, xy);
	seti(e, pub, "bits", 256), setn(e, pub, "x", xy, 32), setn(e, pub, "y", xy + 32, 32);
	seti(e, pri, "bits", 256), setn(e, pri, "d", d, 32);
	EVP_PKEY_free(k);
	return XKR_OK;
}
FN(sm2Sign, jstring orgn, jstring pin, jstring dev, jstring app, jint mode, jobject pub, jobject pri, jbyteArray data, jobject sig) {
	int r = check(e, pin);
	u8 xy[64], h[32], rs[64];
	if (r) return r;
	EVP_PKEY *k = key(e, pub, pri, xy);
	hash(e, xy, data, h);
	r = sm2sign(k, h, rs) ? XKR_OK : XKR_INVALID_DATA;
	setn(e, sig, "r", rs, 32), setn(e, sig, "s", rs + 32, 32);
	EVP_PKEY_free(k);
	return r;
}
FN(sm2Verify, jobject pub, jbyteArray data, jobject sig) {
	u8 xy[64], h[32], rs[64];
	EVP_PKEY *k = key(e, pub, NULL, xy);
	hash(e, xy, data, h);
	getn(e, sig, "r", rs, 32), getn(e, sig, "s", rs + 32, 32);
	int ok = sm2verify(k, h, rs);
	EVP_PKEY_free(k);
	return ok ? XKR_OK : XKR_INVALID_DATA;
}
FN(XKF_1SM2Encrypt, jobject pub, jbyteArray plain, jbyteArray cipher, jintArray len) {
	int n = alen(e, plain);
	u8 xy[64], *m = bytes(e, plain, n), *c = malloc(n + 97);
	EVP_PKEY *k = key(e, pub, NULL, xy);
	sm2enc(k, m, n, c);
	(*e)->SetByteArrayRegion(e, cipher, 0, n + 97, (jbyte *)c);
	put(e, len, n + 97);
	EVP_PKEY_free(k), free(m), free(c);
	return XKR_OK;
}
FN(XKF_1SM2Decrypt, jobject pri, jbyteArray cipher, jbyteArray plain, jintArray len) {
	int n = alen(e, cipher);
	u8 *c = bytes(e, cipher, n), m[n + 1];
	EVP_PKEY *k = key(e, NULL, pri, NULL);
	int r = sm2dec(k, c, n, m);
	EVP_PKEY_free(k), free(c);
	if (r < 0) return XKR_INVALID_DATA;
	(*e)->SetByteArrayRegion(e, plain, 0, r, (jbyte *)m);
	put(e, len, r);
	return XKR_OK;
}
