package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static org.junit.Assert.*;

import com.ralvalor.skfapi.bean.DevInfo;
import com.ralvalor.skfapi.bean.FileAttribute;
import org.junit.Test;

/** J9 to J13: PINs, applications, files, containers, certificates. */
public class AppTest extends SkfTest {
    static String list(long h, int kind) {
        byte[] b = new byte[600];
        int[] len = {0};
        ok(kind == 0 ? api.EnumApplication(h, b, len) : kind == 1 ? api.EnumFiles(h, b, len) : api.EnumContainer(h, b, len));
        return names(b, len[0]);
    }

    @Test
    public void applications() {
        long[] h = {0};
        ok(api.ConnectDev(b("SKF-STANDIN"), h));
        assertEquals(SAR_FAIL, api.CreateApplication(h[0], b("A10"), b("a"), 3, b("u"), 3, SECURE_ANYONE_ACCOUNT, h));
        long a = app("A10");
        assertEquals(SAR_APPLICATION_EXISTS, api.CreateApplication(dev, b("A10"), b("a"), 3, b("u"), 3, 0, h));
        assertTrue(list(dev, 0).contains("A10\0"));
        ok(api.CloseApplication(a));
        assertEquals(SAR_INVALIDHANDLEERR, api.CloseApplication(a));
        assertEquals(SAR_APPLICATION_NOT_EXISTS, api.OpenApplication(dev, b("NOPE"), h));
        ok(api.OpenApplication(dev, b("A10"), h));
        ok(api.DeleteApplication(dev, b("A10")));
        assertFalse(list(dev, 0).contains("A10\0"));
        assertEquals(SAR_INVALIDHANDLEERR, api.EnumFiles(h[0], null, new int[1]));
    }

    @Test
    public void pins() {
        long a = app("A9");
        int[] tries = {0}, max = {0}, dflt = {0};
        assertEquals(SAR_PIN_INCORRECT, api.VerifyPIN(a, USER_TYPE, b("bad"), tries));
        assertEquals(2, tries[0]);
        ok(api.VerifyPIN(a, USER_TYPE, b("user"), tries));
        ok(api.GetPINInfo(a, USER_TYPE, max, tries, dflt));
        assertArrayEquals(new int[] {3, 3, TRUE}, new int[] {max[0], tries[0], dflt[0]});
        ok(api.ChangePIN(a, USER_TYPE, b("user"), b("user2"), tries));
        assertEquals(SAR_PIN_INCORRECT, api.VerifyPIN(a, USER_TYPE, b("user"), tries));
        ok(api.GetPINInfo(a, USER_TYPE, max, tries, dflt));
        assertEquals(FALSE, dflt[0]);
        assertEquals(SAR_USER_TYPE_INVALID, api.VerifyPIN(a, 2, b("user2"), tries));
        assertEquals(SAR_PIN_INCORRECT, api.VerifyPIN(a, USER_TYPE, b("x"), tries));
        assertEquals(SAR_PIN_LOCKED, api.VerifyPIN(a, USER_TYPE, b("x"), tries));
        assertEquals(SAR_PIN_LOCKED, api.VerifyPIN(a, USER_TYPE, b("user2"), tries));
        assertEquals(SAR_PIN_INCORRECT, api.UnblockPIN(a, b("wrong"), b("new"), tries));
        ok(api.UnblockPIN(a, b("admin"), b("new"), tries));
        ok(api.VerifyPIN(a, USER_TYPE, b("new"), tries));
    }

    @Test
    public void files() {
        long a = app("A11");
        DevInfo info = new DevInfo();
        ok(api.GetDevInfo(dev, info));
        assertEquals(SAR_NO_ROOM, api.CreateFile(a, b("big"), info.freeSpace + 1, SECURE_ANYONE_ACCOUNT, SECURE_USER_ACCOUNT));
        ok(api.CreateFile(a, b("f1"), 10, SECURE_USER_ACCOUNT, SECURE_USER_ACCOUNT));
        assertEquals(SAR_FILE_ALREADY_EXIST, api.CreateFile(a, b("f1"), 1, 0, 0));
        int free = info.freeSpace;
        ok(api.GetDevInfo(dev, info));
        assertEquals(free - 10, info.freeSpace);
        ok(api.WriteFile(a, b("f1"), 2, b("hello"), 5));
        assertEquals(SAR_INDATALENERR, api.WriteFile(a, b("f1"), 8, b("hello"), 5));
        byte[] buf = new byte[4];
        int[] len = {0};
        ok(api.ReadFile(a, b("f1"), 3, 4, buf, len));
        assertEquals("ello", names(buf, len[0]));
        FileAttribute attr = new FileAttribute();
        ok(api.GetFileInfo(a, b("f1"), attr));
        assertEquals(10, attr.fileSize);
        assertEquals("f1\0\0", list(a, 1));
        ok(api.ClearSecureState(a));
        assertEquals(SAR_USER_NOT_LOGGED_IN, api.ReadFile(a, b("f1"), 0, 4, buf, len));
        assertEquals(SAR_NOCREATEFILE_RIGHT, api.CreateFile(a, b("f2"), 1, 0, 0));
        ok(api.VerifyPIN(a, USER_TYPE, b("user"), len));
        ok(api.DeleteFile(a, b("f1")));
        assertEquals(SAR_FILE_NOT_EXIST, api.GetFileInfo(a, b("f1"), attr));
    }

    @Test
    public void containers() {
        long a = app("A12"), c = con(a, "c1");
        int[] type = {-1};
        ok(api.CloseContainer(c));
        assertEquals("c1\0\0", list(a, 2));
        long[] h = {0};
        ok(api.OpenContainer(a, b("c1"), h));
        ok(api.GetContainerType(h[0], type));
        assertEquals(0, type[0]);
        ok(api.ClearSecureState(a));
        assertEquals(SAR_USER_NOT_LOGGED_IN, api.DeleteContainer(a, b("c1")));
        ok(api.VerifyPIN(a, USER_TYPE, b("user"), type));
        ok(api.DeleteContainer(a, b("c1")));
        assertEquals("\0", list(a, 2));
        assertEquals(SAR_INVALIDHANDLEERR, api.GetContainerType(h[0], type));
    }

    @Test
    public void certificates() {
        long c = con(app("A13"), "c");
        byte[] cert = b("signing certificate"), buf = new byte[64];
        int[] len = {0};
        assertEquals(SAR_CERTNOTFOUNTERR, api.ExportCertificate(c, TRUE, buf, len));
        ok(api.ImportCertificate(c, TRUE, cert, cert.length));
        ok(api.ImportCertificate(c, FALSE, b("enc"), 3));
        ok(api.ExportCertificate(c, TRUE, buf, len));
        assertEquals("signing certificate", names(buf, len[0]));
        ok(api.ExportCertificate(c, FALSE, buf, len));
        assertEquals("enc", names(buf, len[0]));
    }
}
