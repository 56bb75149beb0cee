package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static org.junit.Assert.*;

import com.ralvalor.skfapi.bean.BlockCipherParam;
import java.util.HexFormat;
import org.junit.BeforeClass;

/** What the SKF tests share: a connected device, out parameters, and a caller's first steps. */
public abstract class SkfTest {
	static final SkfApi api = new SkfApi();
	static final byte[] K = hex("0123456789abcdeffedcba9876543210"), IV = hex("000102030405060708090a0b0c0d0e0f"), ID = b("1234567812345678");
	static long dev;
	byte[] buf = new byte[600];
	int[] len = {0};
	long[] h = {0};

	@BeforeClass
	public static void connect() {
		long[] h = {0};
		ok(api.ConnectDev(b("SKF-STANDIN"), h));
		dev = h[0];
	}

	static byte[] b(String s) { return s.getBytes(); }

	static void ok(int r) { assertEquals(SAR_OK, r); }

	static byte[] hex(String s) { return HexFormat.of().parseHex(s); }

	/** the text a call that succeeds leaves in buf */
	String text(int r) {
		ok(r);
		return new String(buf, 0, len[0]);
	}

	static long key(int alg, byte[] k) {
		long[] h = {0};
		ok(api.SetSymmKey(dev, k, alg, h));
		return h[0];
	}

	static BlockCipherParam param(int padding) {
		BlockCipherParam p = new BlockCipherParam();
		System.arraycopy(IV, 0, p.IV, 0, p.IVLen = 16);
		p.paddingType = padding;
		return p;
	}

	/** a whole message through Encrypt or Decrypt */
	static byte[] crypt(long key, int padding, boolean enc, byte[] in) {
		byte[] out = new byte[in.length + 16];
		int[] len = {0};
		ok(enc ? api.EncryptInit(key, param(padding)) : api.DecryptInit(key, param(padding)));
		ok(enc ? api.Encrypt(key, in, in.length, out, len) : api.Decrypt(key, in, in.length, out, len));
		return java.util.Arrays.copyOf(out, len[0]);
	}

	static byte[] enc(long key) { return crypt(key, 0, true, K); }

	/** device authentication as a caller does it, with the given device key */
	static int auth(byte[] devKey) {
		byte[] rnd = new byte[16];
		ok(api.GenRandom(dev, rnd, 8));
		byte[] a = crypt(key(SGD_SM4_ECB, devKey), 0, true, rnd);
		return api.DevAuth(dev, a, a.length);
	}

	/** a new application (admin PIN "admin", user PIN "user", 3 tries) with the user logged in */
	static long app(String name) {
		long[] h = {0};
		ok(auth(ID));
		ok(api.CreateApplication(dev, b(name), b("admin"), 3, b("user"), 3, SECURE_USER_ACCOUNT, h));
		ok(api.VerifyPIN(h[0], USER_TYPE, b("user"), new int[1]));
		return h[0];
	}

	static long con(long app, String name) {
		long[] h = {0};
		ok(api.CreateContainer(app, b(name), h));
		return h[0];
	}
}
