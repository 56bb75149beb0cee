package com.ralvalor.vhsm;

/**
 * SM2私钥（256bit）
 */
public class SM2PrivateKey {
    /**
     * 私钥长度
     */
    public int bits;
    /**
     * 私钥
     */
    public byte []d = new byte[32];
}
