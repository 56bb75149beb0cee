/*
 * Holds an RSA private key as its algorithm id, the bit length and the key components as public
 * byte buffers. The constructor preallocates every buffer so that a caller can fill them in place.
 */
package com.ralvalor.skfapi.bean;

import static com.ralvalor.skfapi.SkfApiCode.*;

/*RSA 私钥的结构*/
public class RsaPrivateKeyBlob {
	public int algID;				//算法ID
	
	public int bitLen;				// 模数的二进制位数

	public byte[] modulus; 			// 模数n

	public byte[] publicExponent; 	// 公钥v

	public byte[] privateExponent; 	// 私钥d

	public byte[] prime1; 			// 大数p ; p为n的一个素数因子

	public byte[] prime2; 			// 大数q ; q为n的另一个素数因子

	public byte[] prime1Exponent; 	// p的CPR表示

	public byte[] prime2Exponent; 	// q的CPR表示

	public byte[] coefficient; 		// q^-1 ; CPR表示
	
	public RsaPrivateKeyBlob()
	{
		this.modulus = new byte[MAX_RSA_MODULUS_LEN];
		this.publicExponent = new byte[MAX_RSA_EXPONENT_LEN];
		this.privateExponent = new byte[MAX_RSA_MODULUS_LEN];
		// The prime and CRT buffers are fixed at 128 bytes each. The modulus and exponent buffers
		// take their sizes from the shared MAX_RSA_MODULUS_LEN and MAX_RSA_EXPONENT_LEN constants.
		this.prime1 = new byte[128];
		this.prime2 = new byte[128];
		this.prime1Exponent = new byte[128];
		this.prime2Exponent = new byte[128];
		this.coefficient = new byte[128];
	}
}
