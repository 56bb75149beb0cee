/*
 * Holds an ECC private key as a bit length and a preallocated 64-byte key buffer.
 */
package com.ralvalor.skfapi.bean;

/**
 * ECC非对称密钥模数和密钥指数的结构
 * 
 * 
 */
public class EccPrivateKeyBlob {
	public int bitLen;

	public byte[] privateKey;

	public EccPrivateKeyBlob() { 
		privateKey = new byte[64];
	}
}
