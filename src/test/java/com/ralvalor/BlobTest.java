package com.ralvalor;

import static org.junit.Assert.*;

import com.ralvalor.skfapi.*;
import java.util.Arrays;
import org.junit.Test;

/** J1: the SM2 blob forms, on bytes the test makes. */
public class BlobTest {
    static byte[] seq(int from, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (from + i);
        return b;
    }

    @Test
    public void sm2BlobForms() {
        byte[] raw = seq(0, 132);
        raw[0] = 0; raw[1] = 1; raw[2] = 0; raw[3] = 0;
        EccPublicKeyBlob pub = new EccPublicKeyBlob(raw);
        assertEquals(256, pub.bitLen);
        byte[] xy = pub.getSM2PublicKey();
        assertArrayEquals(Arrays.copyOfRange(raw, 36, 68), Arrays.copyOfRange(xy, 0, 32));
        assertArrayEquals(Arrays.copyOfRange(raw, 100, 132), Arrays.copyOfRange(xy, 32, 64));

        EccPrivateKeyBlob pri = new EccPrivateKeyBlob(raw);
        assertEquals(256, pri.bitLen);
        assertArrayEquals(Arrays.copyOfRange(raw, 36, 68), pri.getSM2PrivateKey());

        EccSignatureBlob sig = new EccSignatureBlob();
        sig.r = seq(0, 64);
        sig.s = seq(64, 64);
        assertArrayEquals(Arrays.copyOfRange(raw, 32, 64), Arrays.copyOfRange(sig.getSM2Signature(), 0, 32));
        assertArrayEquals(Arrays.copyOfRange(raw, 96, 128), Arrays.copyOfRange(sig.getSM2Signature(), 32, 64));

        EccCipherBlob c = new EccCipherBlob();
        c.xCoordinate = seq(0, 64);
        c.yCoordinate = seq(64, 64);
        c.hash = seq(-32, 32);
        c.cipher = seq(7, 3);
        c.cipherLen = 3;
        byte[] form = c.getSM2Cipher();
        assertEquals(100, form.length);
        assertEquals(4, form[0]);
        assertEquals(32, form[1]);
        assertEquals(96, form[33]);
        assertEquals(-32, form[65]);
        assertArrayEquals(seq(7, 3), Arrays.copyOfRange(form, 97, 100));
        // a cipherLen past the cipher array is the caller's mistake the blob does not hide
        c.cipherLen = 4;
        assertThrows(IndexOutOfBoundsException.class, c::getSM2Cipher);
    }
}
