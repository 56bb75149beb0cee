package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static org.junit.Assert.*;

import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;

/** J7 and J14 to J17: device authentication, ciphers, digests, MACs, handles. */
public class SymmetricTest extends SkfTest {
	static final byte[] K = hex("0123456789abcdeffedcba9876543210"), IV = hex("000102030405060708090a0b0c0d0e0f");

	@Test
	public void ciphers() {
		long k = key(SGD_SM4_ECB, K), c = key(SGD_SM4_CBC, K);
		assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), crypt(k, param(IV, 0), true, K));
		assertEquals(SAR_INDATALENERR, api.Encrypt(k, K, 15, new byte[16], new int[1]));
		assertEquals(SAR_NOSUPPORTYETERR, api.SetSymmKey(dev, K, SGD_SM1_ECB, new long[1]));

		byte[] plain = Arrays.copyOf(K, 37), whole = crypt(c, param(IV, 1), true, plain), parts = new byte[48];
		int[] len = {0}, at = {0};
		ok(api.EncryptInit(c, param(IV, 1)));
		ok(api.EncryptUpdate(c, plain, 20, parts, len));
		at[0] = len[0];
		byte[] rest = Arrays.copyOfRange(plain, 20, 37), part = new byte[32];
		ok(api.EncryptUpdate(c, rest, 17, part, len));
		System.arraycopy(part, 0, parts, at[0], len[0]);
		at[0] += len[0];
		ok(api.EncryptFinal(c, part, len));
		System.arraycopy(part, 0, parts, at[0], len[0]);
		assertArrayEquals(whole, parts);
		assertArrayEquals(plain, crypt(c, param(IV, 1), false, whole));
		whole[47] ^= 1;
		ok(api.DecryptInit(c, param(IV, 1)));
		assertEquals(SAR_DECRYPTPADERR, api.Decrypt(c, whole, 48, new byte[48], len));
	}

	@Test
	public void digests() throws Exception {
		long[] h = {0};
		byte[] d = new byte[32];
		int[] len = {0};
		ok(api.DigestInit(dev, SGD_SM3, null, null, 0, h));
		ok(api.Digest(h[0], b("abc"), 3, d, len));
		assertArrayEquals(hex("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"), d);
		ok(api.DigestInit(dev, SGD_SHA256, null, null, 0, h));
		ok(api.DigestUpdate(h[0], b("hello "), 6));
		ok(api.DigestUpdate(h[0], b("world"), 5));
		assertEquals(SAR_BUFFER_TOO_SMALL, api.DigestFinal(h[0], new byte[31], len));
		ok(api.DigestFinal(h[0], d, len));
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(b("hello world")), d);
	}

	@Test
	public void macs() {
		long k = key(SGD_SM4_CBC, K), m[] = {0};
		byte[] data = Arrays.copyOf(K, 48), mac = new byte[16];
		int[] len = {0};
		ok(api.MacInit(k, param(IV, 0), m));
		ok(api.MacUpdate(m[0], data, 20));
		ok(api.MacUpdate(m[0], Arrays.copyOfRange(data, 20, 48), 28));
		ok(api.MacFinal(m[0], mac, len));
		assertArrayEquals(Arrays.copyOfRange(crypt(k, param(IV, 0), true, data), 32, 48), mac);
		ok(api.MacInit(k, param(IV, 0), m));
		assertEquals(SAR_INDATALENERR, api.Mac(m[0], data, 47, mac, len));
	}

	@Test
	public void closeHandle() {
		long k = key(SGD_SM4_ECB, K);
		ok(api.CloseHandle(k));
		assertEquals(SAR_INVALIDHANDLEERR, api.EncryptInit(k, param(IV, 0)));
	}

	@Test
	public void deviceAuthentication() {
		byte[] std = b("1234567812345678"), other = hex("00112233445566778899aabbccddeeff");
		assertEquals(SAR_FAIL, api.DevAuth(dev, new byte[16], 16));
		assertEquals(SAR_FAIL, api.ChangeDevAuthKey(dev, other, 16));
		ok(auth(std));
		ok(api.ChangeDevAuthKey(dev, other, 16));
		assertEquals(SAR_FAIL, auth(std));
		ok(auth(other));
		ok(api.ChangeDevAuthKey(dev, std, 16));
	}
}
