package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static org.junit.Assert.*;

import com.ralvalor.skfapi.bean.*;
import java.math.BigInteger;
import java.security.*;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import org.junit.BeforeClass;
import org.junit.Test;

/** J18 to J21: RSA. The container gets a signing key pair and, imported, a key pair made with the JDK. */
public class RsaTest extends SkfTest {
	static long c;
	static RsaPublicKeyBlob sign = new RsaPublicKeyBlob();
	static KeyPair jdk;

	static PublicKey jdkKey(byte[] modulus) throws Exception {
		return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus), BigInteger.valueOf(65537)));
	}

	static byte[] export(boolean signing) {
		byte[] form = new byte[268];
		ok(api.ExportPublicKey(c, signing ? TRUE : FALSE, form, new int[1]));
		return form;
	}

	@BeforeClass
	public static void keys() throws Exception {
		c = con(app("A18"), "rsa");
		ok(api.GenRSAKeyPair(c, 2048, sign));
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		jdk = g.generateKeyPair();
		byte[] session = hex("00112233445566778899aabbccddeeff");
		Cipher wrap = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		wrap.init(Cipher.ENCRYPT_MODE, jdkKey(Arrays.copyOfRange(export(true), 8, 264)));
		byte[] wrapped = wrap.doFinal(session), der = crypt(key(SGD_SM4_ECB, session), param(new byte[0], 1), true, jdk.getPrivate().getEncoded());
		ok(api.ImportRSAKeyPair(c, SGD_SM4_ECB, wrapped, wrapped.length, der, der.length));
	}

	@Test
	public void keyPairs() {
		assertEquals(SAR_MODULUSLENERR, api.GenRSAKeyPair(c, 1000, new RsaPublicKeyBlob()));
		byte[] form = export(true);
		assertEquals(2048, sign.bitLen);
		assertArrayEquals(sign.modulus, Arrays.copyOfRange(form, 8, 264));
		assertEquals(new BigInteger(1, Arrays.copyOfRange(export(false), 8, 264)), ((RSAPublicKey) jdk.getPublic()).getModulus());
		int[] type = {0};
		ok(api.GetContainerType(c, type));
		assertEquals(1, type[0]);
	}

	@Test
	public void signatures() throws Exception {
		byte[] data = b("message"), info = hex("3031300d060960864801650304020105000420");
		byte[] digestInfo = Arrays.copyOf(info, 51);
		System.arraycopy(MessageDigest.getInstance("SHA-256").digest(data), 0, digestInfo, 19, 32);
		byte[] sig = new byte[256];
		int[] len = {0};
		ok(api.RSASignData(c, digestInfo, 51, sig, len));
		Signature v = Signature.getInstance("SHA256withRSA");
		v.initVerify(jdkKey(sign.modulus));
		v.update(data);
		assertTrue(v.verify(sig));
		ok(api.RSAVerify(dev, sign, digestInfo, 51, sig, 256));
		digestInfo[50] ^= 1;
		assertEquals(SAR_HASHNOTEQUALERR, api.RSAVerify(dev, sign, digestInfo, 51, sig, 256));
	}

	@Test
	public void rawOperations() {
		RsaPrivateKeyBlob k = new RsaPrivateKeyBlob();
		ok(api.GenExtRSAKey(dev, 1024, k));
		RsaPublicKeyBlob pub = new RsaPublicKeyBlob();
		pub.modulus = k.modulus;
		pub.publicExponent = k.publicExponent;
		BigInteger n = new BigInteger(1, k.modulus), x = new BigInteger(1000, new SecureRandom());
		byte[] in = new byte[128], out = new byte[128];
		System.arraycopy(x.toByteArray(), 0, in, 128 - x.toByteArray().length, x.toByteArray().length);
		int[] len = {0};
		ok(api.ExtRSAPubKeyOperation(dev, pub, in, 128, out, len));
		assertEquals(x.modPow(BigInteger.valueOf(65537), n), new BigInteger(1, out));
		ok(api.ExtRSAPriKeyOperation(dev, k, out, 128, out, len));
		assertEquals(x, new BigInteger(1, out));
	}

	@Test
	public void sessionKeys() {
		RsaPublicKeyBlob enc = new RsaPublicKeyBlob();
		enc.modulus = Arrays.copyOfRange(export(false), 8, 264);
		enc.publicExponent = new byte[] {0, 1, 0, 1};
		byte[] wrapped = new byte[256];
		int[] len = {0};
		long[] exported = {0}, imported = {0};
		assertEquals(SAR_BUFFER_TOO_SMALL, api.RSAExportSessionKey(c, SGD_SM4_ECB, enc, new byte[10], len, exported));
		ok(api.RSAExportSessionKey(c, SGD_SM4_ECB, enc, wrapped, len, exported));
		ok(api.ImportSessionKey(c, SGD_SM4_ECB, wrapped, len[0], imported));
		byte[] block = b("sixteen byte msg");
		assertArrayEquals(crypt(exported[0], param(new byte[0], 0), true, block), crypt(imported[0], param(new byte[0], 0), true, block));
	}
}
