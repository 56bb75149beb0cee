/*
 * Holds an ECC public key as a bit length and two 64-byte coordinate buffers, which start empty or
 * are parsed from a packed blob.
 */
package com.ralvalor.skfapi.bean;

import java.util.Arrays;

public class EccPublicKeyBlob {
	public int bitLen;
	
	public byte[] xCoordinate;
	
	public byte[] yCoordinate;
	
	
	public EccPublicKeyBlob() {
		xCoordinate = new byte[64];
		yCoordinate = new byte[64];
	}

	/**
	 * Reads bitLen as a little-endian int from bytes 0 to 3, so bytes 00 01 00 00 give 256. The
	 * blob needs at least 68 bytes or a copy throws; if it is shorter than 132 bytes, y is padded
	 * with zeros.
	 */
	public EccPublicKeyBlob(byte[] pubBlob) {
		/*
		 * int 32位  [0] ~ [3]
		 */
		bitLen = ((pubBlob[3] & 0xFF) << 24) + ((pubBlob[2] & 0xFF) << 16) + ((pubBlob[1] & 0xFF) << 8)
				+ (pubBlob[0] & 0xFF);

		/*
		 * byte[4] ~ byte[67] x, byte[68] ~ byte[131] y
		 */

		xCoordinate = Arrays.copyOfRange(pubBlob, 4, 68);

		yCoordinate = Arrays.copyOfRange(pubBlob, 68, 132);
	}
}
