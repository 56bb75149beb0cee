/*
 * Holds an SM2 private key in a 64-byte field, read from a raw blob whose first four bytes give
 * the bit length little-endian; the SM2 key is the field's last 32 bytes.
 */
package com.ralvalor.skfapi;

import java.util.Arrays;

/**
 * SM2私钥结构体
 */
public class EccPrivateKeyBlob {

	//MAXBITLEN = 512
	public int bitLen;

	//MAXBITLEN/8 = 64
	public byte privateKey[] = new byte [64];
	
	public EccPrivateKeyBlob() {
		
	}
	
	/**
	 * 通过原始数据生成对象
	 * @param priBlob　原始数据
	 */
	public EccPrivateKeyBlob(byte[] priBlob) {
		// Little-endian: bytes 00 01 00 00 give 256.
		this.bitLen = ((priBlob[3] & 0xFF) << 24) + ((priBlob[2] & 0xFF) << 16) + ((priBlob[1] & 0xFF) << 8) + (priBlob[0] & 0xFF);
		this.privateKey = Arrays.copyOfRange(priBlob, 4, 68);
	}
	
	/**
	 * 从MAXBITLEN长度的私钥中截取SM2的32字节私钥信息
	 * @return　SM2私钥数据
	 */
	public byte[] getSM2PrivateKey() {
		
		byte ret[] = new byte[32];
		System.arraycopy(privateKey, 32, ret, 0, 32);
		
		return ret;
	}
}
