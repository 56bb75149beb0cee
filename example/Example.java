/*
 * Runs one SM2 signing session on the first SKF device, then reads the state of a virtual HSM
 * store in the folder named by the second argument. Every SKF call goes through step, which stops
 * at the first code other than SAR_OK, so each later call can use the handles filled by earlier
 * ones. One-element arrays are out-parameters read at index 0, and len is reused for every
 * returned length or count.
 */
import static com.ralvalor.skfapi.SkfApiCode.*;

import com.ralvalor.skfapi.*;
import com.ralvalor.skfapi.bean.BlockCipherParam;
import com.ralvalor.vhsm.XdjaVHSM;
import java.util.HexFormat;

/** Signs a text with an SM2 key made on the SKF device, then asks the virtual HSM at a folder for its state. */
public class Example {
	/**
	 * Prints the failing code as eight hex digits and exits with status 1.
	 */
	static void step(String what, int r) {
		if (r != SAR_OK) {
			System.out.printf("%s failed: 0x%08X%n", what, r);
			System.exit(1);
		}
		System.out.println(what + ": ok");
	}

	public static void main(String[] args) {
		// A bad command line exits with status 2, which keeps it apart from a failed step's status
		// 1.
		if (args.length < 2 || args[0].isEmpty()) {
			System.out.println("usage: Example.java <text> <hsm folder>");
			System.exit(2);
		}
		SkfApi api = new SkfApi();
		byte[] list = new byte[64], rnd = new byte[16], auth = new byte[16], hash = new byte[32], text = args[0].getBytes();
		// The same 16 bytes serve as the SM4 authentication key, the admin PIN and the signer ID.
		byte[] id = "1234567812345678".getBytes(), user = "user".getBytes();
		int[] len = {0};
		long[] dev = {0}, key = {0}, app = {0}, con = {0}, h = {0};
		step("EnumDev", api.EnumDev(1, list, len));
		step("ConnectDev", api.ConnectDev(list, dev));
		// Only 8 random bytes are drawn, so the last 8 bytes of rnd stay zero in the SM4 block
		// that is encrypted.
		step("GenRandom", api.GenRandom(dev[0], rnd, 8));
		step("SetSymmKey", api.SetSymmKey(dev[0], id, SGD_SM4_ECB, key));
		step("EncryptInit", api.EncryptInit(key[0], new BlockCipherParam()));
		step("Encrypt", api.Encrypt(key[0], rnd, 16, auth, len));
		step("DevAuth", api.DevAuth(dev[0], auth, 16));
		step("CreateApplication", api.CreateApplication(dev[0], "example".getBytes(), id, 3, user, 3, SECURE_USER_ACCOUNT, app));
		step("VerifyPIN", api.VerifyPIN(app[0], USER_TYPE, user, len));
		step("CreateContainer", api.CreateContainer(app[0], "signing".getBytes(), con));
		EccPublicKeyBlob pub = new EccPublicKeyBlob();
		EccSignatureBlob sig = new EccSignatureBlob();
		step("GenECCKeyPair", api.GenECCKeyPair(con[0], SGD_SM2_1, pub));
		// Giving the public key and ID makes the 32-byte hash cover the signer's identity, as SM2
		// signing requires.
		step("DigestInit", api.DigestInit(dev[0], SGD_SM3, pub, id, id.length, h));
		step("Digest", api.Digest(h[0], text, text.length, hash, len));
		System.out.println("hash: " + HexFormat.of().formatHex(hash));
		step("ECCSignData", api.ECCSignData(con[0], hash, 32, sig));
		System.out.println("signature: " + HexFormat.of().formatHex(sig.getSM2Signature()));
		step("ECCVerify", api.ECCVerify(dev[0], pub, hash, 32, sig));
		XdjaVHSM.InitParam memo = new XdjaVHSM.InitParam();
		step("initVHSM query", new XdjaVHSM().initVHSM(XdjaVHSM.VHSM_OP_TYPE.VHSM_OP_QUERY, args[1], null, 0, memo));
		System.out.println("virtual HSM state: " + memo.state);
	}
}
