/*
 * Holds an enveloped ECC key pair. The constructor sets the version to 1 and preallocates a
 * 64-byte buffer for the encrypted private key, an empty public key and an empty cipher blob for
 * the protected key.
 */
package com.ralvalor.skfapi.bean;

import com.ralvalor.skfapi.EccCipherBlob;
import com.ralvalor.skfapi.EccPublicKeyBlob;

public class EnvelopedKeyBlob {
	public int version;					//数据结构版本号
	public int ulSymmAlgID;				//对称密钥算法标识号
	public int ulBits;					//加密密钥对的密钥位长度
	public byte[] cbEncryptedPriKey;	//保存了ECC秘钥对的私钥密文
	public EccPublicKeyBlob pubKey;			//ECC公钥密钥对
	public EccCipherBlob eccCipherBlob;		//ECC加密密钥对保护下的密钥密文
	
	public EnvelopedKeyBlob()
	{
		this.version = 1;
		this.cbEncryptedPriKey = new byte[64];
		this.pubKey = new EccPublicKeyBlob();
		this.eccCipherBlob = new EccCipherBlob();
	}
	
}
