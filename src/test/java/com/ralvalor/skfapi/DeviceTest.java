/*
 * Drives the SKF device through each group of calls and checks results against expected codes and
 * values. The fields api, buf, len, h and dev are shared by all tests, so a test that changes
 * device state, such as the authentication key, sets it back.
 */
package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static org.junit.Assert.*;

import com.ralvalor.skfapi.bean.*;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.Test;

/** The device, its symmetric crypto, applications, files and containers. */
public class DeviceTest extends SkfTest {
	@Test
	public void findAndConnect() {
		// A null buffer only reports the needed size in len.
		ok(api.EnumDev(1, null, len));
		assertEquals(SAR_BUFFER_TOO_SMALL, api.EnumDev(1, new byte[len[0] - 1], len));
		// The name list ends with an extra NUL after the last NUL-terminated name.
		assertEquals("SKF-STANDIN\0\0", text(api.EnumDev(1, buf, len)));
		ok(api.GetDevState(buf, len));
		// GetDevState returns the state through len.
		assertEquals(DEV_PRESENT_STATE, len[0]);
		ok(api.GetDevState(b("OTHER"), len));
		assertEquals(DEV_ABSENT_STATE, len[0]);
		assertEquals(SAR_DEV_NOT_FOUND, api.ConnectDev(b("OTHER"), h));
		ok(api.ConnectDev(buf, h));
		ok(api.DisConnectDev(h[0]));
		// The handle is freed by the first disconnect, so the second is rejected.
		assertEquals(SAR_INVALIDHANDLEERR, api.DisConnectDev(h[0]));
	}

	@Test
	public void deviceEvents() throws Exception {
		int[] event = {0}, r = {0};
		// The first wait returns at once with event 1 for the device.
		assertEquals("SKF-STANDIN", text(api.WaitForDevEvent(buf, len, event)));
		assertEquals(1, event[0]);
		// The result goes through an array because a lambda can only capture effectively final
		// locals.
		Thread t = new Thread(() -> r[0] = api.WaitForDevEvent(buf, len, event));
		t.start();
		ok(api.CancelWaitForDevEvent());
		// Joining before the check ensures r[0] has been written.
		t.join();
		assertEquals(SAR_NOT_EVENTERR, r[0]);
	}

	@Test
	public void infoAndLabel() {
		// 33 bytes is rejected, so a label holds at most 32.
		assertEquals(SAR_INVALIDPARAMERR, api.SetLabel(dev, b("x".repeat(33))));
		ok(api.SetLabel(dev, b("my key")));
		DevInfo info = new DevInfo();
		ok(api.GetDevInfo(dev, info));
		assertEquals("my key\0", new String(info.label, 0, 7));
	}

	@Test
	public void lock() {
		ok(api.LockDev(dev, 1000));
		// The device is still locked, so a second lock waits 100 ms and times out.
		assertEquals(SAR_TIMEOUTERR, api.LockDev(dev, 100));
		ok(api.UnlockDev(dev));
	}

	@Test
	public void transmit() {
		// APDU 00 84 00 00 08 asks for 8 bytes; the reply is those 8 bytes plus status 90 00,
		// giving len 10 with 0x90 at index 8.
		ok(api.Transmit(dev, new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, buf, len));
		assertEquals(10, len[0]);
		assertEquals((byte) 0x90, buf[8]);
		ok(api.Transmit(dev, new byte[] {0, 1, 0, 0, 0}, 5, buf, len));
		// An unknown instruction gets only a status reply beginning 0x6D.
		assertEquals(0x6D, buf[0]);
	}

	@Test
	public void random() {
		byte[] a = new byte[8];
		ok(api.GenRandom(dev, a, 8));
		ok(api.GenRandom(dev, buf, 8));
		assertFalse(Arrays.equals(a, Arrays.copyOf(buf, 8)));
	}

	@Test
	public void deviceAuthentication() {
		assertEquals(SAR_FAIL, api.DevAuth(dev, K, 16));
		assertEquals(SAR_FAIL, api.ChangeDevAuthKey(dev, K, 16));
		// Authentication with ID succeeds, so ID is the starting key, and only an authenticated
		// session may change it.
		ok(auth(ID));
		ok(api.ChangeDevAuthKey(dev, K, 16));
		assertEquals(SAR_FAIL, auth(ID));
		ok(auth(K));
		// The key is set back to ID so that other tests' auth(ID) calls still pass.
		ok(api.ChangeDevAuthKey(dev, ID, 16));
	}

	@Test
	public void ciphers() {
		long k = key(SGD_SM4_ECB, K), c = key(SGD_SM4_CBC, K);
		assertArrayEquals(hex("681edf34d206965e86b3e94f536e4246"), enc(k));
		// ECB takes whole 16-byte blocks, so 15 bytes are refused.
		assertEquals(SAR_INDATALENERR, api.Encrypt(k, K, 15, buf, len));
		// 37 bytes is not a block multiple, so the one-shot padded result is what the pieces from
		// two updates and a final must rebuild.
		byte[] plain = Arrays.copyOf(K, 37), whole = crypt(c, 1, true, plain);
		java.io.ByteArrayOutputStream parts = new java.io.ByteArrayOutputStream();
		ok(api.EncryptInit(c, param(1)));
		ok(api.EncryptUpdate(c, plain, 20, buf, len));
		parts.write(buf, 0, len[0]);
		ok(api.EncryptUpdate(c, Arrays.copyOfRange(plain, 20, 37), 17, buf, len));
		parts.write(buf, 0, len[0]);
		ok(api.EncryptFinal(c, buf, len));
		parts.write(buf, 0, len[0]);
		assertArrayEquals(whole, parts.toByteArray());
		assertArrayEquals(plain, crypt(c, 1, false, whole));
	}

	@Test
	public void digests() throws Exception {
		ok(api.DigestInit(dev, SGD_SM3, null, null, 0, h));
		ok(api.Digest(h[0], b("abc"), 3, buf, len));
		assertArrayEquals(hex("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0"), Arrays.copyOf(buf, len[0]));
		ok(api.DigestInit(dev, SGD_SHA256, null, null, 0, h));
		ok(api.DigestUpdate(h[0], b("hello "), 6));
		ok(api.DigestUpdate(h[0], b("world"), 5));
		ok(api.DigestFinal(h[0], buf, len));
		// Two updates must give the same SHA-256 as the JDK's one-shot digest of the joined text.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(b("hello world")), Arrays.copyOf(buf, 32));
	}

	@Test
	public void macs() {
		long k = key(SGD_SM4_CBC, K);
		byte[] data = Arrays.copyOf(K, 48);
		ok(api.MacInit(k, param(0), h));
		ok(api.MacUpdate(h[0], data, 20));
		ok(api.MacUpdate(h[0], Arrays.copyOfRange(data, 20, 48), 28));
		ok(api.MacFinal(h[0], buf, len));
		// The MAC over 48 bytes equals the last CBC block (bytes 32..47) of the same data
		// encrypted with param(0).
		assertArrayEquals(Arrays.copyOfRange(crypt(k, 0, true, data), 32, 48), Arrays.copyOf(buf, len[0]));
		ok(api.MacInit(k, param(0), h));
		// 47 bytes is not a block multiple and is refused.
		assertEquals(SAR_INDATALENERR, api.Mac(h[0], data, 47, buf, len));
	}

	@Test
	public void closeHandle() {
		long k = key(SGD_SM4_ECB, K);
		ok(api.CloseHandle(k));
		assertEquals(SAR_INVALIDHANDLEERR, api.EncryptInit(k, param(0)));
	}

	@Test
	public void applications() {
		ok(api.ConnectDev(b("SKF-STANDIN"), h));
		// h is used as both input and output handle; creation through this new connection is
		// expected to fail.
		assertEquals(SAR_FAIL, api.CreateApplication(h[0], b("apps"), b("a"), 3, b("u"), 3, 0, h));
		ok(api.CloseApplication(app("apps")));
		assertTrue(text(api.EnumApplication(dev, buf, len)).contains("apps\0"));
		assertEquals(SAR_APPLICATION_NOT_EXISTS, api.OpenApplication(dev, b("NOPE"), h));
		ok(api.OpenApplication(dev, b("apps"), h));
		ok(api.DeleteApplication(dev, b("apps")));
		// Deleting the application makes the handle opened before it invalid.
		assertEquals(SAR_INVALIDHANDLEERR, api.EnumFiles(h[0], buf, len));
	}

	@Test
	public void pins() {
		long a = app("pins");
		int[] max = {0}, dflt = {0};
		assertEquals(SAR_PIN_INCORRECT, api.VerifyPIN(a, USER_TYPE, b("bad"), len));
		// A wrong PIN leaves 2 of 3 tries.
		assertEquals(2, len[0]);
		ok(api.VerifyPIN(a, USER_TYPE, b("user"), len));
		ok(api.GetPINInfo(a, USER_TYPE, max, len, dflt));
		// Max 3, remaining 3 and still the default PIN: the earlier success reset the count.
		assertArrayEquals(new int[] {3, 3, TRUE}, new int[] {max[0], len[0], dflt[0]});
		ok(api.ChangePIN(a, USER_TYPE, b("user"), b("user2"), len));
		ok(api.GetPINInfo(a, USER_TYPE, max, len, dflt));
		assertEquals(FALSE, dflt[0]);
		assertEquals(SAR_PIN_INCORRECT, api.VerifyPIN(a, USER_TYPE, b("user"), len));
		assertEquals(SAR_PIN_INCORRECT, api.VerifyPIN(a, USER_TYPE, b("x"), len));
		// Counting from 3 after the change, the third failure returns LOCKED rather than
		// INCORRECT, and after that even the right PIN is refused.
		assertEquals(SAR_PIN_LOCKED, api.VerifyPIN(a, USER_TYPE, b("x"), len));
		assertEquals(SAR_PIN_LOCKED, api.VerifyPIN(a, USER_TYPE, b("user2"), len));
		ok(api.UnblockPIN(a, b("admin"), b("new"), len));
		ok(api.VerifyPIN(a, USER_TYPE, b("new"), len));
	}

	@Test
	public void files() {
		long a = app("files");
		ok(api.CreateFile(a, b("f1"), 10, SECURE_USER_ACCOUNT, SECURE_USER_ACCOUNT));
		ok(api.WriteFile(a, b("f1"), 2, b("hello"), 5));
		// "hello" was written at offset 2, so 4 bytes read from offset 3 are "ello".
		assertEquals("ello", text(api.ReadFile(a, b("f1"), 3, 4, buf, len)));
		FileAttribute attr = new FileAttribute();
		ok(api.GetFileInfo(a, b("f1"), attr));
		// The size is the declared 10, not the 5 bytes written.
		assertEquals(10, attr.fileSize);
		assertEquals("f1\0\0", text(api.EnumFiles(a, buf, len)));
		ok(api.ClearSecureState(a));
		// Clearing the security state logs the user out, so a read that needs user rights fails
		// until the PIN is verified again.
		assertEquals(SAR_USER_NOT_LOGGED_IN, api.ReadFile(a, b("f1"), 0, 4, buf, len));
		ok(api.VerifyPIN(a, USER_TYPE, b("user"), len));
		ok(api.DeleteFile(a, b("f1")));
		assertEquals(SAR_FILE_NOT_EXIST, api.GetFileInfo(a, b("f1"), attr));
	}

	@Test
	public void containers() {
		long a = app("containers");
		ok(api.CloseContainer(con(a, "c1")));
		assertEquals("c1\0\0", text(api.EnumContainer(a, buf, len)));
		ok(api.OpenContainer(a, b("c1"), h));
		ok(api.GetContainerType(h[0], len));
		// A new container holds no key yet, so its type is 0.
		assertEquals(0, len[0]);
		ok(api.DeleteContainer(a, b("c1")));
		assertEquals(SAR_INVALIDHANDLEERR, api.GetContainerType(h[0], len));
	}

	@Test
	public void certificates() {
		long c = con(app("certificates"), "c");
		assertEquals(SAR_CERTNOTFOUNTERR, api.ExportCertificate(c, TRUE, buf, len));
		// TRUE selects the signing certificate slot and FALSE the encryption slot, and each
		// exports what was put in it.
		ok(api.ImportCertificate(c, TRUE, b("signing"), 7));
		ok(api.ImportCertificate(c, FALSE, b("enc"), 3));
		assertEquals("signing", text(api.ExportCertificate(c, TRUE, buf, len)));
		assertEquals("enc", text(api.ExportCertificate(c, FALSE, buf, len)));
	}
}
