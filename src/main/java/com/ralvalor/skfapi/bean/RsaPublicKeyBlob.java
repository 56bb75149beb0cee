/*
 * Holds an RSA public key as its algorithm id, its bit length, and modulus and exponent buffers
 * sized by the shared MAX_RSA_MODULUS_LEN and MAX_RSA_EXPONENT_LEN constants.
 */
package com.ralvalor.skfapi.bean;

import static com.ralvalor.skfapi.SkfApiCode.*;

/*RSA公钥的结构*/
public class RsaPublicKeyBlob {
	public int algID;				//算法ID
	public int bitLen;
	public byte[] modulus;		//公钥模数n
	public byte[] publicExponent;	//公钥模数v
	
	public RsaPublicKeyBlob()
	{
		this.modulus = new byte[MAX_RSA_MODULUS_LEN];
		this.publicExponent = new byte[MAX_RSA_EXPONENT_LEN];
	}
}
