package com.ralvalor.skfapi;

import static com.ralvalor.skfapi.SkfApiCode.*;
import static org.junit.Assert.*;

import com.ralvalor.skfapi.bean.DevInfo;
import org.junit.Test;

/** J2 to J6 and J8: the device. */
public class DeviceTest extends SkfTest {
	@Test
	public void findAndConnect() {
		int[] len = {0}, state = {-1};
		ok(api.EnumDev(1, null, len));
		assertEquals(SAR_BUFFER_TOO_SMALL, api.EnumDev(1, new byte[len[0] - 1], len));
		byte[] list = new byte[len[0]];
		ok(api.EnumDev(1, list, len));
		assertEquals("SKF-STANDIN\0\0", names(list, len[0]));
		ok(api.GetDevState(b("SKF-STANDIN"), state));
		assertEquals(DEV_PRESENT_STATE, state[0]);
		ok(api.GetDevState(b("OTHER"), state));
		assertEquals(DEV_ABSENT_STATE, state[0]);
		long[] h = {0};
		assertEquals(SAR_DEV_NOT_FOUND, api.ConnectDev(b("OTHER"), h));
		ok(api.ConnectDev(list, h));
		ok(api.DisConnectDev(h[0]));
		assertEquals(SAR_INVALIDHANDLEERR, api.DisConnectDev(h[0]));
	}

	@Test
	public void deviceEvents() throws Exception {
		byte[] path = new byte[64];
		int[] len = {0}, event = {0}, r = {0};
		ok(api.WaitForDevEvent(path, len, event));
		assertEquals("SKF-STANDIN", names(path, len[0]));
		assertEquals(1, event[0]);
		Thread t = new Thread(() -> r[0] = api.WaitForDevEvent(path, len, event));
		t.start();
		Thread.sleep(100);
		ok(api.CancelWaitForDevEvent());
		t.join(5000);
		assertEquals(SAR_NOT_EVENTERR, r[0]);
	}

	@Test
	public void infoAndLabel() {
		assertEquals(SAR_INVALIDPARAMERR, api.SetLabel(dev, b("x".repeat(33))));
		ok(api.SetLabel(dev, b("my key")));
		DevInfo info = new DevInfo();
		ok(api.GetDevInfo(dev, info));
		assertEquals("my key\0", names(info.label, 7));
		assertEquals(SGD_SM4_ECB, info.devAuthAlgId);
		assertEquals(SGD_SM3 | SGD_SHA1 | SGD_SHA256, info.algHashCap);
	}

	@Test
	public void lock() {
		ok(api.LockDev(dev, 1000));
		assertEquals(SAR_TIMEOUTERR, api.LockDev(dev, 100));
		ok(api.UnlockDev(dev));
		ok(api.LockDev(dev, 0));
		ok(api.UnlockDev(dev));
	}

	@Test
	public void transmitAndRandom() {
		byte[] resp = new byte[32], a = new byte[8], b = new byte[8];
		int[] len = {0};
		ok(api.Transmit(dev, new byte[] {0, (byte) 0x84, 0, 0, 8}, 5, resp, len));
		assertEquals(10, len[0]);
		assertEquals((byte) 0x90, resp[8]);
		ok(api.Transmit(dev, new byte[] {0, (byte) 0xA4, 0, 0, 0}, 5, resp, len));
		assertEquals(0x6D, resp[0]);
		ok(api.GenRandom(dev, a, 8));
		ok(api.GenRandom(dev, b, 8));
		assertFalse(java.util.Arrays.equals(a, b));
		assertEquals(SAR_INVALIDHANDLEERR, api.GenRandom(0, a, 8));
	}
}
