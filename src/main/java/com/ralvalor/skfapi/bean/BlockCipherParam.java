package com.ralvalor.skfapi.bean;

import static com.ralvalor.skfapi.SkfApiCode.*;

/** 对称算法当前密钥的属性结构
 * 
 *
 */
public class BlockCipherParam {
	public byte[] IV;				//IV值
	public int IVLen;             // IV长度
	public int paddingType;       // 填充方法 0:no padding ; 1: padding
	public int feedBitLen;        // 反馈值的bit数
	
	public BlockCipherParam()
	{
		// IV buffer is fixed at 32 bytes; IVLen tells how many are used.
		this.IV = new byte[MAX_IV_LEN];
	}
}
