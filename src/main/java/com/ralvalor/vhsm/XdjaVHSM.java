/*
 * Loads a native library when the class is first used and exposes its virtual-HSM and SM2
 * functions as native methods that return integer result codes, where XKR_OK (0) means success and
 * failures are negative. InitParam and the two enums carry input for initVHSM. Key pairs,
 * signatures and keys travel in holder objects that the native side reads or fills. sm2Encrypt and
 * sm2Decrypt wrap private natives: they allocate an output buffer, pass a one-element length array
 * for the native code to fill, and turn any non-OK code into null.
 */
package com.ralvalor.vhsm;

import java.util.Arrays;

public class XdjaVHSM {

    static {
        // Runs once, during class initialization; if the library cannot be found, an
        // UnsatisfiedLinkError is thrown and no method of this class can be used.
        System.loadLibrary("xdjavhsmdemo");
    }

    /**
     * Every code below is this base plus an offset, so with a base of 0 XKR_INVALID_PARA is simply
     * -9.
     */
    public static final int XKR_BASE = 0;

    public static final int XKR_OK                = (XKR_BASE +  0); /* 成功 */
    public static final int XKR_INVALID_PARA      = (XKR_BASE +  -9); /* 参数错误 */
    public static final int XKR_FILE_CONTENT      = (XKR_BASE +  -24); /* 文件内容错 */
    public static final int XKR_INVALID_DATA      = (XKR_BASE +  -29); /* 无效数据 */
    public static final int XKR_MALLOC_FALID      = (XKR_BASE + -95); /* 内存分配错误 */
    public static final int XKR_UNKNOWN           = (XKR_BASE + -100); /* 未定义错 */
    public static final int XKR_DEVFILE_OPENERR   = (XKR_BASE + -101); /* 打开设备文件错误 */
    public static final int XKR_READ_FILE_INFO    = (XKR_BASE + -102); /* 读取文件信息错误 */
    public static final int XKR_DEV_ERR           = (XKR_BASE + -107); /* 操作设备文件错误 */
    public static final int XKR_SM2_SET_PARAM     = (XKR_BASE + -112); /* 设置SM2参数错误 */
    public static final int XKR_UNPACK_ENVELOPE   = (XKR_BASE + -120); /* 解析文件错误 */
    public static final int XKR_CONNECT_REQUEST   = (XKR_BASE + -121); /* 没有连接请求 */
    public static final int XKR_CREATE_FILE       = (XKR_BASE + -122); /* 创建文件错误 */
    public static final int XKR_OPEN_FILE         = (XKR_BASE + -123); /* 打开文件错误 */
    public static final int XKR_WRITE_FILE        = (XKR_BASE + -124); /* 写文件错误 */
    public static final int XKR_CREATE_BIN        = (XKR_BASE + -127); /* 生成bin文件错误 */
    public static final int XKR_WRITE_BIN         = (XKR_BASE + -128); /* 写bin文件错误 */
    public static final int XKR_SERVER_ERROR      = (XKR_BASE + -130); /* 服务器端回应错误 */
    public static final int XKR_SOCKET_READ       = (XKR_BASE + -131); /* socket读错误 */
    public static final int XKR_SOCKET_WRITE      = (XKR_BASE + -132); /* socket写错误 */
    public static final int XKR_SOCKET_TIMEOUT    = (XKR_BASE + -133); /* socket操作超时 */

    /**
     * 操作类型
     */
    public enum VHSM_OP_TYPE {
        /**
         * 查询状态
         */
        VHSM_OP_QUERY,
        /**
         * 拒绝反馈
         */
        VHSM_OP_REJECT_FEEDBACK,
        /**
         * 申请初始化
         */
        VHSM_OP_APPLY_INIT,
        /**
         * 初始化
         */
        VHSM_OP_INIT,

        /**
         * 加载
         */
        VHSM_OP_LOAD,
        /**
         * 申请解锁PIN
         */
        VHSM_OP_APPLY_UNBLOCKPIN,

        /**
         * 执行解锁PIN
         */
        VHSM_OP_UNBLOCKPIN
    }


    /**
     * 申请状态
     */
    public enum VHSM_APPLY_STATUS {
        VHSM_APPLY_NOTAPPLY,        /* 从未申请  */
        VHSM_APPLY_NOAPPROVE,       /* 申请未审批  */
        VHSM_APPLY_APPROVED,        /* 申请已通过  */
        VHSM_APPLY_REJECT           /* 申请被拒绝  */
    };

    /**
     * Holder passed to initVHSM as memo, carrying the application status and contact details for
     * the requested operation.
     */
    public static class InitParam {
        /**
         * 申请状态
         */
        public VHSM_APPLY_STATUS state;
        /**
         * 联系人
         */
        public String name;
        /**
         * 联系人电话
         */
        public String phone;
        /**
         * 公司名称
         */
        public String corp;
        /**
         * 标记
         */
        public String mark;
    }


    /**
     *
     * @param opType    操作类型
     * @param growPath  存储路径
     * @param pinIn     证书口令
     * @param sm2Type   证书算法类型
     * @param memo      当前操作所需的相关信息
     */
    public native int initVHSM(VHSM_OP_TYPE opType, String growPath, String pinIn,
                               int sm2Type, InitParam memo);


    /**
     * SM2生成密钥对
     * @param orgnCode       数字证书注册码
     * @param PIN            数字证书口令
     * @param vhsmMode       模式
     */
    public native int genKeyPair(String orgnCode, String PIN, String devId, String appId,
                                 int vhsmMode, int keyId, SM2PublicKey publicKey, SM2PrivateKey privateKey);


    /**
     * SM2签名
     * @param vhsmMode          模式
     */
    public native int sm2Sign(String orgnCode, String PIN, String devId, String appId, int vhsmMode, SM2PublicKey publicKey,
                              SM2PrivateKey privateKey, byte []pData, SM2Signature pSignature);


    /**
     * SM2验签
     */
    public native int sm2Verify(SM2PublicKey pbPublicKey, byte []pData, SM2Signature pSignature);


    /**
     * JNI接口，使用SM2公钥加密
     * @param sm2pubkey 公钥
     * @param plain 原文
     * @param cipher 密文
     * @param cipherLen 密文长度
     */
    private native int XKF_SM2Encrypt(SM2PublicKey sm2pubkey, byte[] plain, byte[] cipher, int[] cipherLen);


    /**
     * SM2公钥加密，失败时返回null
     */
    public byte[] sm2Encrypt(SM2PublicKey pubkey, byte []plain) {
        // A one-element array is used because Java passes ints by value; the native call can store
        // the ciphertext length in outlen[0].
        int []outlen = {0};
        // The buffer is 97 bytes longer than the plaintext, so 16 bytes of plaintext get a
        // 113-byte buffer; a null plain throws NullPointerException here, before any native call.
        byte []cipher = new byte[plain.length + 97];
        int ret = XKF_SM2Encrypt(pubkey, plain, cipher, outlen);
        // Any non-OK code, such as XKR_INVALID_PARA, becomes null, so the caller cannot see which
        // error occurred.
        if (ret != XKR_OK) {
            return null;
        }
        // The whole buffer is returned, so its length is always plain.length + 97, whatever value
        // outlen[0] holds.
        return cipher;
    }


    /**
     * JNI接口，使用SM2私钥解密
     * @param sm2prikey 私钥
     * @param cipher 密文
     * @param plain 明文
     * @param plainLen 明文长度
     */
    private native int XKF_SM2Decrypt(SM2PrivateKey sm2prikey, byte[] cipher, byte[] plain, int[] plainLen);


    /**
     * SM2私钥解密，失败时返回null
     */
    public byte[] sm2Decrypt(SM2PrivateKey prikey, byte[] cipher) {
        // Filled by the native call with the recovered plaintext length, as in sm2Encrypt.
        int []outlen = {0};
        // The plaintext buffer is made larger than the ciphertext so the native call always has
        // room; a null cipher throws NullPointerException here.
        byte []plain = new byte[cipher.length + 97];
        int ret = XKF_SM2Decrypt(prikey, cipher, plain, outlen);
        if (ret != XKR_OK) {
            return null;
        }

        // Keeps only the bytes the native call reported; if outlen[0] is 16, the first 16 bytes of
        // the buffer are returned.
        return Arrays.copyOfRange(plain, 0, outlen[0]);
    }
}
