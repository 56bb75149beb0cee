/*
 * Holds an SM2 signature as 64-byte r and s fields; getSM2Signature returns r followed by s,
 * taking the last 32 bytes of each.
 */
package com.ralvalor.skfapi;

/**
 * 签名结构体
 */
public class EccSignatureBlob {

	//MAXBITLEN/8 = 64
	public byte r[] = new byte[64];
    public byte s[] = new byte[64];
    
    /**
     * 从MAXBITLEN长度的签名中截取SM2的64字节签名信息
     * @return　SM2签名数据
     */
    public byte[] getSM2Signature() {
		
		byte ret[] = new byte[64];
		
		System.arraycopy(r, 32, ret, 0, 32);
		System.arraycopy(s, 32, ret, 32, 32);
		
		return ret;
	}
}
