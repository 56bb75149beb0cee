package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static org.junit.Assert.*;

import com.ralvalor.skfapi.bean.BlockCipherParam;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import org.junit.BeforeClass;

/** What the SKF tests share: the API, a connected device, and the steps a caller takes first. */
public abstract class SkfTest {
	static final SkfApi api = new SkfApi();
	static long dev;

	@BeforeClass
	public static void connect() {
		long[] h = {0};
		ok(api.ConnectDev(b("SKF-STANDIN"), h));
		dev = h[0];
	}

	static byte[] b(String s) { return s.getBytes(StandardCharsets.UTF_8); }

	static void ok(int r) { assertEquals(SAR_OK, r); }

	static String names(byte[] list, int len) { return new String(list, 0, len, StandardCharsets.UTF_8); }

	static byte[] hex(String s) { return HexFormat.of().parseHex(s); }

	static long key(int alg, byte[] k) {
		long[] h = {0};
		ok(api.SetSymmKey(dev, k, alg, h));
		return h[0];
	}

	static BlockCipherParam param(byte[] iv, int padding) {
		BlockCipherParam p = new BlockCipherParam();
		System.arraycopy(iv, 0, p.IV, 0, iv.length);
		p.IVLen = iv.length;
		p.paddingType = padding;
		return p;
	}

	/** a whole message through Encrypt or Decrypt */
	static byte[] crypt(long key, BlockCipherParam p, boolean enc, byte[] in) {
		byte[] out = new byte[in.length + 16];
		int[] len = {0};
		ok(enc ? api.EncryptInit(key, p) : api.DecryptInit(key, p));
		ok(enc ? api.Encrypt(key, in, in.length, out, len) : api.Decrypt(key, in, in.length, out, len));
		return java.util.Arrays.copyOf(out, len[0]);
	}

	/** device authentication as a caller does it, with the given device key */
	static int auth(byte[] devKey) {
		byte[] rnd = new byte[16];
		ok(api.GenRandom(dev, rnd, 8));
		long k = key(SGD_SM4_ECB, devKey);
		byte[] a = crypt(k, param(new byte[0], 0), true, rnd);
		ok(api.CloseHandle(k));
		return api.DevAuth(dev, a, a.length);
	}

	/** a new application (admin PIN "admin", 6 tries; user PIN "user", 3 tries) with the user logged in */
	static long app(String name) {
		ok(auth(b("1234567812345678")));
		long[] h = {0};
		ok(api.CreateApplication(dev, b(name), b("admin"), 6, b("user"), 3, SECURE_USER_ACCOUNT, h));
		ok(api.VerifyPIN(h[0], USER_TYPE, b("user"), new int[1]));
		return h[0];
	}

	static long con(long app, String name) {
		long[] h = {0};
		ok(api.CreateContainer(app, b(name), h));
		return h[0];
	}
}
