/*
 * Holds an ECC signature's r and s values in 64-byte buffers allocated at construction.
 */
package com.ralvalor.skfapi.bean;

public class EccSignatureBlob {
	public byte[] r;			//签名结果的R
	public byte[] s;			//签名结果的s
	
	public EccSignatureBlob()
	{
		r = new byte[64];
		s = new byte[64];
	}
}
