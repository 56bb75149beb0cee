/*
 * Holds an SM2 ciphertext as separate fixed-size parts, which the constructor allocates and
 * getSM2Cipher flattens into one byte array.
 */
package com.ralvalor.skfapi;

public class EccCipherBlob {
    public byte[] xCoordinate;
    public byte[] yCoordinate;
    public byte[] hash;
    public int cipherLen;
    public byte[] cipher;

    public EccCipherBlob() {
        xCoordinate = new byte[64];
        yCoordinate = new byte[64];
        hash = new byte[32];
        // A one-byte cipher buffer means callers must assign a larger array before setting
        // cipherLen above 1, or the copy below throws.
        cipher = new byte[1];
    }

    // 0x04 || X || Y || hash || cipher, using the last 32 bytes of each 64-byte coordinate
    public byte[] getSM2Cipher() {
        // 97 is the 0x04 prefix plus 32 bytes each for X, Y and hash, so a cipherLen of 16 yields
        // 113 bytes.
        byte[] ret = new byte[97 + cipherLen];
        int idx = 0;
        ret[idx++] = 0x04;
        System.arraycopy(xCoordinate, 32, ret, idx, 32);
        idx += 32;
        System.arraycopy(yCoordinate, 32, ret, idx, 32);
        idx += 32;
        System.arraycopy(hash, 0, ret, idx, 32);
        idx += 32;
        System.arraycopy(cipher, 0, ret, idx, cipherLen);
        return ret;
    }
}
