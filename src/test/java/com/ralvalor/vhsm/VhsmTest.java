/*
 * Tests the virtual HSM's request lifecycle and its SM2 operations, giving each store a new
 * temporary folder. The static hsm, pub and pri are also used by KeyTest; each ready() call makes
 * a new approved store and overwrites pub and pri.
 */
package com.ralvalor.vhsm;

import static com.ralvalor.vhsm.XdjaVHSM.*;
import static com.ralvalor.vhsm.XdjaVHSM.VHSM_APPLY_STATUS.*;
import static com.ralvalor.vhsm.XdjaVHSM.VHSM_OP_TYPE.*;
import static org.junit.Assert.*;

import java.nio.file.*;
import org.junit.Test;

/** The virtual HSM, each store in a new folder. */
public class VhsmTest {
	public static XdjaVHSM hsm = new XdjaVHSM();
	public static SM2PublicKey pub = new SM2PublicKey();
	public static SM2PrivateKey pri = new SM2PrivateKey();

	static void ok(int r) { assertEquals(XKR_OK, r); }

	static int op(VHSM_OP_TYPE t, Path dir, String pin, InitParam m) { return hsm.initVHSM(t, dir.toString(), pin, 0, m); }

	/** the server's part: it sets the state line of the store */
	static void server(Path dir, VHSM_APPLY_STATUS s) throws Exception {
		Path f = dir.resolve("vhsm.conf");
		// The replace needs a state= line, which a successful apply leaves in the file.
		Files.writeString(f, Files.readString(f).replaceAll("state=\\w+", "state=" + s));
	}

	static Path apply(InitParam m) throws Exception {
		Path dir = Files.createTempDirectory("vhsm");
		// The three fields are required; lifeCycle shows an apply without them fails.
		m.name = m.phone = m.corp = "Li";
		ok(op(VHSM_OP_APPLY_INIT, dir, null, m));
		return dir;
	}

	/** a ready HSM with the PIN 1111, and a key pair in pub and pri */
	public static void ready() throws Exception {
		Path dir = apply(new InitParam());
		server(dir, VHSM_APPLY_APPROVED);
		ok(op(VHSM_OP_INIT, dir, "1111", null));
		ok(hsm.genKeyPair("", "1111", "", "", 0, 0, pub, pri));
	}

	@Test
	public void lifeCycle() throws Exception {
		InitParam m = new InitParam();
		Path dir = Files.createTempDirectory("vhsm");
		ok(op(VHSM_OP_QUERY, dir, null, m));
		assertEquals(VHSM_APPLY_NOTAPPLY, m.state);
		// m has no name fields yet.
		assertEquals(XKR_INVALID_PARA, op(VHSM_OP_APPLY_INIT, dir, null, m));
		dir = apply(m);
		assertEquals(VHSM_APPLY_NOAPPROVE, m.state);
		server(dir, VHSM_APPLY_APPROVED);
		ok(op(VHSM_OP_INIT, dir, "1111", m));
		assertEquals(XKR_INVALID_PARA, op(VHSM_OP_LOAD, dir, "2222", m));
		ok(op(VHSM_OP_LOAD, dir, "1111", m));
		ok(op(VHSM_OP_APPLY_UNBLOCKPIN, dir, null, m));
		server(dir, VHSM_APPLY_APPROVED);
		// The unblock request needs approval too, and it sets the new PIN 3333.
		ok(op(VHSM_OP_UNBLOCKPIN, dir, "3333", m));
		ok(op(VHSM_OP_LOAD, dir, "3333", m));

		dir = apply(m);
		server(dir, VHSM_APPLY_REJECT);
		// After a rejection, feedback resets the state to NOTAPPLY so a new apply is allowed.
		ok(op(VHSM_OP_REJECT_FEEDBACK, dir, null, m));
		assertEquals(VHSM_APPLY_NOTAPPLY, m.state);
		ok(op(VHSM_OP_APPLY_INIT, dir, null, m));
	}

	@Test
	public void keyPairs() throws Exception {
		ready();
		assertEquals(256, pub.bits);
		// A wrong PIN blocks key generation.
		assertEquals(XKR_INVALID_PARA, hsm.genKeyPair("", "1112", "", "", 0, 0, pub, pri));
	}

	@Test
	public void signatures() throws Exception {
		ready();
		SM2Signature sig = new SM2Signature();
		byte[] data = "message".getBytes();
		ok(hsm.sm2Sign("", "1111", "", "", 0, pub, pri, data, sig));
		ok(hsm.sm2Verify(pub, data, sig));
		data[0] ^= 1;
		assertEquals(XKR_INVALID_DATA, hsm.sm2Verify(pub, data, sig));
	}

	@Test
	public void encryption() throws Exception {
		ready();
		byte[] plain = "sixteen byte msg".getBytes(), cipher = hsm.sm2Encrypt(pub, plain);
		// 113 is the 16 plaintext bytes plus 97 bytes of overhead.
		assertEquals(113, cipher.length);
		assertArrayEquals(plain, hsm.sm2Decrypt(pri, cipher));
		cipher[100] ^= 1;
		// Changing one byte makes decryption return null.
		assertNull(hsm.sm2Decrypt(pri, cipher));
	}
}
