/*
 * Tests RSA and SM2 key handling on containers, checked against the JDK and against the virtual
 * HSM from VhsmTest. One RSA container is built once in keys(): the device makes its signing pair,
 * and a JDK pair is imported as its encryption pair. Each SM2 test builds a container through
 * container(), which calls ready() and so replaces the shared HSM pub and pri.
 */
package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static com.ralvalor.vhsm.VhsmTest.*;
import static org.junit.Assert.*;

import com.ralvalor.skfapi.bean.*;
import com.ralvalor.vhsm.SM2Signature;
import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.*;

/** RSA keys (some made with the JDK) and SM2 keys (some made by the virtual HSM). */
public class KeyTest extends SkfTest {
	static long c;
	static RsaPublicKeyBlob sign = new RsaPublicKeyBlob();
	static EccPublicKeyBlob eccSign = new EccPublicKeyBlob();
	static KeyPair jdk;

	/**
	 * n is read as unsigned big-endian, and the exponent is fixed at 65537.
	 */
	static PublicKey jdkKey(byte[] n) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, n), BigInteger.valueOf(65537)));
	}

	/** a container's public key in its byte form */
	static byte[] export(long c, int signing) {
		// 268 bytes fits the RSA form: 4 algorithm, 4 bit length, 256 modulus and 4 exponent
		// bytes.
		byte[] form = new byte[268];
		ok(api.ExportPublicKey(c, signing, form, new int[1]));
		return form;
	}

	/**
	 * Bytes 8..263 are the 2048-bit modulus.
	 */
	static byte[] modulus(int signing) { return Arrays.copyOfRange(export(c, signing), 8, 264); }

	static EccPublicKeyBlob exported(long c, int signing) { return new EccPublicKeyBlob(export(c, signing)); }

	@BeforeClass
	public static void keys() throws Exception {
		c = con(app("rsa"), "rsa");
		ok(api.GenRSAKeyPair(c, 2048, sign));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		jdk = g.generateKeyPair();
		Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		wrap.init(Cipher.ENCRYPT_MODE, jdkKey(modulus(TRUE)));
		// K is wrapped under the container's signing public key with PKCS#1 v1.5, and the JDK
		// private key's encoded form is SM4-ECB encrypted under K before both are imported as the
		// encryption pair.
		byte[] wrapped = wrap.doFinal(K), der = crypt(key(SGD_SM4_ECB, K), 1, true, jdk.getPrivate().getEncoded());
		ok(api.ImportRSAKeyPair(c, SGD_SM4_ECB, wrapped, wrapped.length, der, der.length));
	}

	@Test
	public void rsaKeyPairs() {
		// 1000 bits is refused as a modulus length.
		assertEquals(SAR_MODULUSLENERR, api.GenRSAKeyPair(c, 1000, new RsaPublicKeyBlob()));
		assertArrayEquals(sign.modulus, modulus(TRUE));
		assertEquals(((RSAPublicKey) jdk.getPublic()).getModulus(), new BigInteger(1, modulus(FALSE)));
	}

	@Test
	public void rsaSignatures() throws Exception {
		// The 19-byte prefix is the DER header for a SHA-256 DigestInfo, and the 32-byte hash
		// fills bytes 19..50, 51 in all.
		byte[] data = b("message"), info = Arrays.copyOf(hex("3031300d060960864801650304020105000420"), 51), sig = new byte[256];
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(data), 0, info, 19, 32);
		ok(api.RSASignData(c, info, 51, sig, new int[1]));
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(jdkKey(sign.modulus));
		v.update(data);
		// A JDK SHA256withRSA verify succeeds, so the device applies PKCS#1 v1.5 padding to the
		// given DigestInfo.
		assertTrue(v.verify(sig));
		ok(api.RSAVerify(dev, sign, info, 51, sig, 256));
		info[50] ^= 1;
		assertEquals(SAR_HASHNOTEQUALERR, api.RSAVerify(dev, sign, info, 51, sig, 256));
	}

	@Test
	public void rsaRawOperations() {
		RsaPrivateKeyBlob k = new RsaPrivateKeyBlob();
		RsaPublicKeyBlob pub = new RsaPublicKeyBlob();
		ok(api.GenExtRSAKey(dev, 1024, k));
		pub.modulus = k.modulus;
		pub.publicExponent = k.publicExponent;
		byte[] in = new byte[128], out = new byte[128];
		new SecureRandom().nextBytes(in);
		// A zero top byte keeps x below the 1024-bit modulus.
		in[0] = 0;
		BigInteger x = new BigInteger(1, in);
		ok(api.ExtRSAPubKeyOperation(dev, pub, in, 128, out, new int[1]));
		assertEquals(x.modPow(BigInteger.valueOf(65537), new BigInteger(1, k.modulus)), new BigInteger(1, out));
		// out is both input and output, and the private operation gives x back.
		ok(api.ExtRSAPriKeyOperation(dev, k, out, 128, out, new int[1]));
		assertEquals(x, new BigInteger(1, out));
	}

	@Test
	public void rsaSessionKeys() {
		RsaPublicKeyBlob enc = new RsaPublicKeyBlob();
		enc.modulus = modulus(FALSE);
		// Bytes 0,1,0,1 are 65537.
		enc.publicExponent = new byte[] {0, 1, 0, 1};
		long[] exported = {0};
		ok(api.RSAExportSessionKey(c, SGD_SM4_ECB, enc, buf, len, exported));
		ok(api.ImportSessionKey(c, SGD_SM4_ECB, buf, len[0], h));
		// Both handles encrypt alike, so the imported key equals the exported one.
		assertArrayEquals(enc(exported[0]), enc(h[0]));
	}

	static EccPublicKeyBlob hsmPub() {
		byte[] form = new byte[132];
		// The 32-byte coordinates go into the last half of the 64-byte fields at offsets 4 and 68,
		// and the bit length is left 0.
		System.arraycopy(pub.x, 0, form, 36, 32);
		System.arraycopy(pub.y, 0, form, 100, 32);
		return new EccPublicKeyBlob(form);
	}

	static EccPrivateKeyBlob hsmPri() {
		byte[] form = new byte[68];
		System.arraycopy(pri.d, 0, form, 36, 32);
		return new EccPrivateKeyBlob(form);
	}

	/** a container with a signing key pair (eccSign) and the HSM's key pair imported as a caller does it */
	static long container(String app) throws Exception {
		long c = con(app(app), "ecc");
		ok(api.GenECCKeyPair(c, SGD_SM2_1, eccSign));
		ready();
		EnvelopedKeyBlob env = new EnvelopedKeyBlob();
		env.ulSymmAlgID = SGD_SM4_ECB;
		env.pubKey = hsmPub();
		ok(api.ExtECCEncrypt(dev, eccSign, K, 16, env.eccCipherBlob));
		// The HSM private key is SM4-ECB encrypted under K, and K itself went under eccSign, so
		// the container can unwrap it with its signing key.
		env.cbEncryptedPriKey = crypt(key(SGD_SM4_ECB, K), 0, true, hsmPri().privateKey);
		ok(api.ImportECCKeyPair(c, env));
		return c;
	}

	static byte[] hash(EccPublicKeyBlob k, byte[] m) {
		long[] h = {0};
		byte[] d = new byte[32];
		// SM3 with the public key and ID gives the hash SM2 signs.
		ok(api.DigestInit(dev, SGD_SM3, k, ID, 16, h));
		ok(api.Digest(h[0], m, m.length, d, new int[1]));
		return d;
	}

	@Test
	public void eccKeyPairs() throws Exception {
		long c = container("eccKeys");
		assertArrayEquals(eccSign.getSM2PublicKey(), exported(c, TRUE).getSM2PublicKey());
		assertArrayEquals(hsmPub().getSM2PublicKey(), exported(c, FALSE).getSM2PublicKey());
	}

	@Test
	public void eccSignatures() throws Exception {
		long c = container("eccSignatures");
		byte[] m = b("message"), h = hash(hsmPub(), m);
		SM2Signature s = new SM2Signature();
		ok(hsm.sm2Sign("", "1111", "", "", 0, pub, pri, m, s));
		EccSignatureBlob sig = new EccSignatureBlob();
		// The HSM's 32-byte r and s fill the last halves of the blob's 64-byte fields.
		System.arraycopy(s.r, 0, sig.r, 32, 32);
		System.arraycopy(s.s, 0, sig.s, 32, 32);
		ok(api.ECCVerify(dev, hsmPub(), h, 32, sig));
		ok(api.ExtECCSign(dev, hsmPri(), h, 32, sig));
		ok(api.ECCVerify(dev, hsmPub(), h, 32, sig));
		h = hash(eccSign, m);
		ok(api.ECCSignData(c, h, 32, sig));
		ok(api.ExtECCVerify(dev, eccSign, h, 32, sig));
		h[0] ^= 1;
		assertEquals(SAR_HASHNOTEQUALERR, api.ExtECCVerify(dev, eccSign, h, 32, sig));
		// A 31-byte hash is refused.
		assertEquals(SAR_INDATALENERR, api.ECCSignData(c, h, 31, sig));
	}

	@Test
	public void eccEncryption() throws Exception {
		ready();
		EccCipherBlob cb = new EccCipherBlob();
		ok(api.ExtECCEncrypt(dev, hsmPub(), K, 16, cb));
		ok(api.ExtECCDecrypt(dev, hsmPri(), cb, buf, len));
		assertArrayEquals(K, Arrays.copyOf(buf, len[0]));
		// The HSM decrypts the same ciphertext in its byte form.
		assertArrayEquals(K, hsm.sm2Decrypt(pri, cb.getSM2Cipher()));
		cb.hash[0] ^= 1;
		assertEquals(SAR_HASHNOTEQUALERR, api.ExtECCDecrypt(dev, hsmPri(), cb, buf, len));
	}

	@Test
	public void eccSessionKeys() throws Exception {
		long c = container("eccSessions"), ex[] = {0};
		EccCipherBlob cb = new EccCipherBlob();
		ok(api.ECCExportSessionKey(c, SGD_SM4_ECB, exported(c, FALSE), cb, ex));
		// The exported key was wrapped under the container's own encryption key, so the same
		// container can import it.
		byte[] w = cb.getSM2Cipher();
		ok(api.ImportSessionKey(c, SGD_SM4_ECB, w, w.length, h));
		assertArrayEquals(enc(ex[0]), enc(h[0]));
	}

	@Test
	public void eccAgreement() throws Exception {
		long a = container("alice"), b = container("bob"), kb[] = {0};
		EccPublicKeyBlob ta = new EccPublicKeyBlob(), tb = new EccPublicKeyBlob();
		ok(api.GenerateAgreementDataWithECC(a, SGD_SM4_ECB, ta, b("alice"), 5, h));
		// h[0] is saved because h is reused by the calls below.
		long agreement = h[0];
		ok(api.GenerateAgreementDataAndKeyWithECC(b, SGD_SM4_ECB, exported(a, FALSE), ta, tb, b("bob"), 3, b("alice"), 5, kb));
		ok(api.GenerateKeyWithECC(agreement, exported(b, FALSE), tb, b("bob"), 3, h));
		assertArrayEquals(enc(kb[0]), enc(h[0]));
		// A changed responder ID gives a different key.
		ok(api.GenerateKeyWithECC(agreement, exported(b, FALSE), tb, b("bob2"), 4, h));
		assertFalse(Arrays.equals(enc(kb[0]), enc(h[0])));
	}
}
