/*
 * Checks how the SM2 blob classes lay out bytes, using arrays whose values equal their positions,
 * so each expected slice can be read off directly.
 */
package com.ralvalor;

import static org.junit.Assert.*;

import com.ralvalor.skfapi.*;
import java.util.Arrays;
import org.junit.Test;

/** The SM2 blob forms, on bytes the test makes. */
public class BlobTest {
	/**
	 * Byte i is from+i, wrapping past 127.
	 */
	static byte[] seq(int from, int n) {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) b[i] = (byte) (from + i);
		return b;
	}

	@Test
	public void sm2BlobForms() {
		byte[] raw = seq(0, 132), xy = seq(36, 96);
		// The first four bytes become 0,1,0,0, which read little-endian give 0x100, or 256 bits.
		raw[0] = raw[2] = raw[3] = 0;
		// xy becomes bytes 36..67 and then 100..131, the last 32 bytes of each 64-byte field at
		// offsets 4 and 68.
		System.arraycopy(seq(100, 32), 0, xy, 32, 32);
		assertEquals(256, new EccPublicKeyBlob(raw).bitLen);
		assertArrayEquals(Arrays.copyOf(xy, 64), new EccPublicKeyBlob(raw).getSM2PublicKey());
		assertArrayEquals(Arrays.copyOf(xy, 32), new EccPrivateKeyBlob(raw).getSM2PrivateKey());
		// Bytes 0x80,1,0,0 read little-endian give 0x180, which is 384.
		raw[0] = -128;
		assertEquals(384, new com.ralvalor.skfapi.bean.EccPublicKeyBlob(raw).bitLen);
		EccSignatureBlob sig = new EccSignatureBlob();
		sig.r = seq(4, 64);
		sig.s = seq(68, 64);
		assertArrayEquals(Arrays.copyOf(xy, 64), sig.getSM2Signature());

		EccCipherBlob c = new EccCipherBlob();
		c.xCoordinate = seq(0, 64);
		c.cipher = seq(7, 3);
		c.cipherLen = 3;
		byte[] form = c.getSM2Cipher();
		// 100 is one 0x04 byte, three 32-byte fields and the 3 cipher bytes, so the cipher starts
		// at 97.
		assertEquals(100, form.length);
		assertArrayEquals(new byte[] {4, 32, 33}, Arrays.copyOf(form, 3));
		assertArrayEquals(c.cipher, Arrays.copyOfRange(form, 97, 100));
		// a cipherLen past the cipher array is the caller's mistake, and the blob does not hide it
		c.cipherLen = 4;
		assertThrows(IndexOutOfBoundsException.class, c::getSM2Cipher);
	}
}
