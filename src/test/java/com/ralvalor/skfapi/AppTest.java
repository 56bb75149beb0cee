package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static org.junit.Assert.*;

import com.ralvalor.skfapi.bean.*;
import org.junit.Test;

/** J9 to J13: PINs, applications, files, containers, certificates. */
public class AppTest extends SkfTest {
	byte[] list = new byte[600];
	int[] len = {0};
	long[] h = {0};

	String listed(int r) {
		ok(r);
		return names(list, len[0]);
	}

	@Test
	public void applications() {
		ok(api.ConnectDev(b("SKF-STANDIN"), h));
		assertEquals(SAR_FAIL, api.CreateApplication(h[0], b("A10"), b("a"), 3, b("u"), 3, 0, h));
		long a = app("A10");
		assertEquals(SAR_APPLICATION_EXISTS, api.CreateApplication(dev, b("A10"), b("a"), 3, b("u"), 3, 0, h));
		assertTrue(listed(api.EnumApplication(dev, list, len)).contains("A10\0"));
		ok(api.CloseApplication(a));
		assertEquals(SAR_APPLICATION_NOT_EXISTS, api.OpenApplication(dev, b("NOPE"), h));
		ok(api.OpenApplication(dev, b("A10"), h));
		ok(api.DeleteApplication(dev, b("A10")));
		assertFalse(listed(api.EnumApplication(dev, list, len)).contains("A10\0"));
		assertEquals(SAR_INVALIDHANDLEERR, api.EnumFiles(h[0], list, len));
	}

	@Test
	public void pins() {
		long a = app("A9");
		int[] max = {0}, dflt = {0};
		assertEquals(SAR_PIN_INCORRECT, api.VerifyPIN(a, USER_TYPE, b("bad"), len));
		assertEquals(2, len[0]);
		ok(api.VerifyPIN(a, USER_TYPE, b("user"), len));
		ok(api.GetPINInfo(a, USER_TYPE, max, len, dflt));
		assertArrayEquals(new int[] {3, 3, TRUE}, new int[] {max[0], len[0], dflt[0]});
		ok(api.ChangePIN(a, USER_TYPE, b("user"), b("user2"), len));
		ok(api.GetPINInfo(a, USER_TYPE, max, len, dflt));
		assertEquals(FALSE, dflt[0]);
		assertEquals(SAR_USER_TYPE_INVALID, api.VerifyPIN(a, 2, b("user2"), len));
		assertEquals(SAR_PIN_INCORRECT, api.VerifyPIN(a, USER_TYPE, b("user"), len));
		assertEquals(SAR_PIN_INCORRECT, api.VerifyPIN(a, USER_TYPE, b("x"), len));
		assertEquals(SAR_PIN_LOCKED, api.VerifyPIN(a, USER_TYPE, b("x"), len));
		assertEquals(SAR_PIN_LOCKED, api.VerifyPIN(a, USER_TYPE, b("user2"), len));
		ok(api.UnblockPIN(a, b("admin"), b("new"), len));
		ok(api.VerifyPIN(a, USER_TYPE, b("new"), len));
	}

	@Test
	public void files() {
		long a = app("A11");
		DevInfo info = new DevInfo();
		ok(api.GetDevInfo(dev, info));
		assertEquals(SAR_NO_ROOM, api.CreateFile(a, b("big"), info.freeSpace + 1, 0, 0));
		ok(api.CreateFile(a, b("f1"), 10, SECURE_USER_ACCOUNT, SECURE_USER_ACCOUNT));
		assertEquals(SAR_FILE_ALREADY_EXIST, api.CreateFile(a, b("f1"), 1, 0, 0));
		int free = info.freeSpace;
		ok(api.GetDevInfo(dev, info));
		assertEquals(free - 10, info.freeSpace);
		ok(api.WriteFile(a, b("f1"), 2, b("hello"), 5));
		assertEquals(SAR_INDATALENERR, api.WriteFile(a, b("f1"), 8, b("hello"), 5));
		assertEquals("ello", listed(api.ReadFile(a, b("f1"), 3, 4, list, len)));
		FileAttribute attr = new FileAttribute();
		ok(api.GetFileInfo(a, b("f1"), attr));
		assertEquals(10, attr.fileSize);
		assertEquals("f1\0\0", listed(api.EnumFiles(a, list, len)));
		ok(api.ClearSecureState(a));
		assertEquals(SAR_USER_NOT_LOGGED_IN, api.ReadFile(a, b("f1"), 0, 4, list, len));
		assertEquals(SAR_NOCREATEFILE_RIGHT, api.CreateFile(a, b("f2"), 1, 0, 0));
		ok(api.VerifyPIN(a, USER_TYPE, b("user"), len));
		ok(api.DeleteFile(a, b("f1")));
		assertEquals(SAR_FILE_NOT_EXIST, api.GetFileInfo(a, b("f1"), attr));
	}

	@Test
	public void containers() {
		long a = app("A12");
		ok(api.CloseContainer(con(a, "c1")));
		assertEquals("c1\0\0", listed(api.EnumContainer(a, list, len)));
		ok(api.OpenContainer(a, b("c1"), h));
		ok(api.GetContainerType(h[0], len));
		assertEquals(0, len[0]);
		ok(api.ClearSecureState(a));
		assertEquals(SAR_USER_NOT_LOGGED_IN, api.DeleteContainer(a, b("c1")));
		ok(api.VerifyPIN(a, USER_TYPE, b("user"), len));
		ok(api.DeleteContainer(a, b("c1")));
		assertEquals("\0", listed(api.EnumContainer(a, list, len)));
		assertEquals(SAR_INVALIDHANDLEERR, api.GetContainerType(h[0], len));
	}

	@Test
	public void certificates() {
		long c = con(app("A13"), "c");
		assertEquals(SAR_CERTNOTFOUNTERR, api.ExportCertificate(c, TRUE, list, len));
		ok(api.ImportCertificate(c, TRUE, b("signing"), 7));
		ok(api.ImportCertificate(c, FALSE, b("enc"), 3));
		assertEquals("signing", listed(api.ExportCertificate(c, TRUE, list, len)));
		assertEquals("enc", listed(api.ExportCertificate(c, FALSE, list, len)));
	}
}
