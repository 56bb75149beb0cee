package com.ralvalor;

import static org.junit.Assert.*;

import com.ralvalor.skfapi.*;
import java.util.Arrays;
import org.junit.Test;

/** J1: the SM2 blob forms, on bytes the test makes. */
public class BlobTest {
	static byte[] seq(int from, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (from + i);
		return b;
	}

	@Test
	public void sm2BlobForms() {
		byte[] raw = seq(0, 132);
		raw[0] = 0;
		raw[1] = 1;
		raw[2] = raw[3] = 0;
		byte[] x = seq(36, 32), y = seq(100, 32), xy = new EccPublicKeyBlob(raw).getSM2PublicKey();
		assertEquals(256, new EccPublicKeyBlob(raw).bitLen);
		assertArrayEquals(x, Arrays.copyOf(xy, 32));
		assertArrayEquals(y, Arrays.copyOfRange(xy, 32, 64));
		assertEquals(256, new EccPrivateKeyBlob(raw).bitLen);
		assertArrayEquals(x, new EccPrivateKeyBlob(raw).getSM2PrivateKey());

		EccSignatureBlob sig = new EccSignatureBlob();
		sig.r = seq(4, 64);
		sig.s = seq(68, 64);
		assertArrayEquals(x, Arrays.copyOf(sig.getSM2Signature(), 32));
		assertArrayEquals(y, Arrays.copyOfRange(sig.getSM2Signature(), 32, 64));

		EccCipherBlob c = new EccCipherBlob();
		c.xCoordinate = seq(0, 64);
		c.cipher = seq(7, 3);
		c.cipherLen = 3;
		byte[] form = c.getSM2Cipher();
		assertEquals(100, form.length);
		assertArrayEquals(new byte[] {4, 32, 33}, Arrays.copyOf(form, 3));
		assertArrayEquals(seq(7, 3), Arrays.copyOfRange(form, 97, 100));
		// a cipherLen past the cipher array is the caller's mistake, and the blob does not hide it
		c.cipherLen = 4;
		assertThrows(IndexOutOfBoundsException.class, c::getSM2Cipher);
	}
}
