/*
 * Holds an SM2 signature as r and s, 32 bytes each.
 */
package com.ralvalor.vhsm;

/**
 * SM2签名值
 */
public class SM2Signature {
    public byte []r = new byte[32];
    public byte []s = new byte[32];
}
