package com.ralvalor.vhsm;

/**
 * SM2公钥（256bit）
 */
public class SM2PublicKey {
    /**
     * 公钥长度
     */
    public int bits;
    /**
     * 公钥X坐标
     */
    public byte []x = new byte[32];
    /**
     * 公钥Y坐标
     */
    public byte []y = new byte[32];
}
