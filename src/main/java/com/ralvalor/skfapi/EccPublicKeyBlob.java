/*
 * Holds an SM2 public key as two 64-byte coordinate fields, read from a raw blob laid out as a
 * little-endian bit length, then X, then Y; getSM2PublicKey joins the last 32 bytes of each into X
 * followed by Y.
 */
package com.ralvalor.skfapi;

import java.util.Arrays;

/**
 * SM2公钥结构体
 */
public class EccPublicKeyBlob {

	//MAXBITLEN = 512
	public int bitLen;

	//MAXBITLEN/8 = 64
	public byte xCoordinate[];
	public byte yCoordinate[];

	public EccPublicKeyBlob() {
		xCoordinate = new byte [64];
		yCoordinate = new byte [64];
	}
	
	/**
	 * 通过原始数据生成对象
	 * @param pubBlob　原始数据
	 */
	public EccPublicKeyBlob(byte[] pubBlob) {
		
		this.bitLen = ((pubBlob[3] & 0xFF) << 24) + 
				((pubBlob[2] & 0xFF) << 16) + 
				((pubBlob[1] & 0xFF) << 8) + 
				(pubBlob[0] & 0xFF);
		
		this.xCoordinate = Arrays.copyOfRange(pubBlob, 4, 68);
		// Y starts at offset 68, right after X's 64 bytes.
		this.yCoordinate = Arrays.copyOfRange(pubBlob, 68, 132);
	}
	
	/**
	 * 从MAXBITLEN长度的公钥中截取SM2的64字节公钥信息
	 * @return　SM2公钥数据
	 */
	public byte[] getSM2PublicKey() {
		
		byte ret[] = new byte[64];
		
		System.arraycopy(xCoordinate, 32, ret, 0, 32);
		System.arraycopy(yCoordinate, 32, ret, 32, 32);
		
		return ret;
	}
}
