package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static org.junit.Assert.*;

import java.nio.charset.StandardCharsets;
import org.junit.BeforeClass;

/** What the SKF tests share: the API, a connected device, and the steps a caller takes first. */
public abstract class SkfTest {
    static final SkfApi api = new SkfApi();
    static long dev;

    @BeforeClass
    public static void connect() {
        long[] h = {0};
        ok(api.ConnectDev(b("SKF-STANDIN"), h));
        dev = h[0];
    }

    static byte[] b(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void ok(int r) {
        assertEquals(SAR_OK, r);
    }

    static String names(byte[] list, int len) {
        return new String(list, 0, len, StandardCharsets.UTF_8);
    }
}
