/*
 * Defines the integer constants used with an SKF-style cryptographic device interface: result
 * codes, boolean values, user types, algorithm identifiers, access-right flags, device states and
 * buffer size limits. Every member is a compile-time constant, so the class holds no state and
 * needs no call order. Values are grouped by purpose, and the same number can appear in different
 * groups, so a value's meaning depends on the argument or result it is compared against.
 */
package com.ralvalor.skfapi;

/**
 * Only public static final fields are declared, so callers read them directly and never need an
 * instance.
 */
public class SkfApiCode {
    /**
     * 错误码
     */
    public static final int SAR_OK                          = 0x00000000; /**< 成功>*/
    /**
     * The failure codes above SAR_OK run consecutively from 0x0A000001 to 0x0A000034 with no gaps,
     * so each code is 0x0A000000 plus its position in the list; SAR_DEV_NOT_FOUND is 0x34, which
     * is 52.
     */
    public static final int SAR_FAIL                        = 0x0A000001; /**< 失败*/
    public static final int SAR_UNKNOWNER                   = 0x0A000002; /**< 异常错误*/
    public static final int SAR_NOSUPPORTYETERR             = 0x0A000003; /**< 不支持的服务*/
    public static final int SAR_FILEERR                     = 0x0A000004; /**< 文件操作错误*/
    public static final int SAR_INVALIDHANDLEERR            = 0x0A000005; /**< 无效的句柄*/
    public static final int SAR_INVALIDPARAMERR             = 0x0A000006; /**< 无效的参数*/
    public static final int SAR_READFILEERR                 = 0x0A000007; /**< 读取文件错误*/
    public static final int SAR_WRITEFILEERR                = 0x0A000008; /**< 写文件错误*/
    public static final int SAR_NAMELENERR                  = 0x0A000009; /**< 名称长度错误*/
    public static final int SAR_KEYUSAGEERR                 = 0x0A00000A; /**< 密钥用途错误*/
    public static final int SAR_MODULUSLENERR               = 0x0A00000B; /**< 模的长度错误*/
    public static final int SAR_NOTINITIALIZEERR            = 0x0A00000C; /**< 未初始化*/
    public static final int SAR_OBJERR                      = 0x0A00000D; /**< 对象错误*/
    public static final int SAR_MEMORYERR                   = 0x0A00000E; /**< 内存错误*/
    public static final int SAR_TIMEOUTERR                  = 0x0A00000F; /**< 超时*/
    public static final int SAR_INDATALENERR                = 0x0A000010; /**< 输入数据长度错误*/
    public static final int SAR_INDATAERR                   = 0x0A000011; /**< 输入数据错误*/
    public static final int SAR_GENRANDERR                  = 0x0A000012; /**< 生成随机数错误*/
    public static final int SAR_HASHOBJERR                  = 0x0A000013; /**< HASH对象错误*/
    public static final int SAR_HASHERR                     = 0x0A000014; /**< HASH运算错误*/
    public static final int SAR_GENRSAKEYERR                = 0x0A000015; /**< 产生RSA密钥错误*/
    public static final int SAR_RSAMODULUSLENERR            = 0x0A000016; /**< 密钥模长错误*/
    public static final int SAR_CSPIMPRTPUBKEYERR           = 0x0A000017; /**< 释放公钥错误*/
    public static final int SAR_RSAENCERR                   = 0x0A000018; /**< RSA加密错误*/
    public static final int SAR_RSADECERR                   = 0x0A000019; /**< RSA解密错误*/
    public static final int SAR_HASHNOTEQUALERR             = 0x0A00001A; /**< HASH值不相等*/
    public static final int SAR_KEYNOTFOUNTERR              = 0x0A00001B; /**< 密钥未发现*/
    public static final int SAR_CERTNOTFOUNTERR             = 0x0A00001C; /**< 证书未发现*/
    public static final int SAR_NOTEXPORTERR                = 0x0A00001D; /**< 对象未导出*/
    public static final int SAR_DECRYPTPADERR               = 0x0A00001E; /**< 解密时做补丁错误*/
    public static final int SAR_MACLENERR                   = 0x0A00001F; /**< MAC长度错误*/
    public static final int SAR_BUFFER_TOO_SMALL            = 0x0A000020; /**< 缓冲区不足*/
    public static final int SAR_KEYINFOTYPRERR              = 0x0A000021; /**< 密钥类型错误*/
    public static final int SAR_NOT_EVENTERR                = 0x0A000022; /**< 无事件错误*/
    public static final int SAR_DEVICE_REMOVED              = 0x0A000023; /**< 设备已经拔出*/
    public static final int SAR_PIN_INCORRECT               = 0x0A000024; /**< 密码错误*/
    public static final int SAR_PIN_LOCKED                  = 0x0A000025; /**< 密码锁死*/
    public static final int SAR_PIN_INVALID                 = 0x0A000026; /**< 密码无效*/
    public static final int SAR_PIN_LEN_RANGE               = 0x0A000027; /**< 密码长度错误*/
    public static final int SAR_USER_ALREADY_LOGGED_IN      = 0x0A000028; /**< 用户已经登录*/
    public static final int SAR_USER_PIN_NOT_INITIALIZED    = 0x0A000029; /**< 没有初始化用户口令*/
    public static final int SAR_USER_TYPE_INVALID           = 0x0A00002A; /**< 用户类型无效*/
    public static final int SAR_APPLICATION_NAME_INVALID    = 0x0A00002B; /**< 应用名称无效*/
    public static final int SAR_APPLICATION_EXISTS          = 0x0A00002C; /**< 应用已经存在*/
    public static final int SAR_USER_NOT_LOGGED_IN          = 0x0A00002D; /**< 用户没有登录*/
    public static final int SAR_APPLICATION_NOT_EXISTS      = 0x0A00002E; /**< 应用不存在*/
    public static final int SAR_FILE_ALREADY_EXIST          = 0x0A00002F; /**< 文件已经存在*/
    public static final int SAR_NO_ROOM                     = 0x0A000030; /**< 空间不足*/
    public static final int SAR_FILE_NOT_EXIST              = 0x0A000031; /**< 文件不存在*/
    public static final int SAR_REACH_MAX_CONTAINER_COUNT   = 0x0A000032; /**< 已经达到最大可管理容器数*/
    public static final int SAR_NOCREATEFILE_RIGHT          = 0x0A000033; /**< 当前应用没有创建文件权限*/
    public static final int SAR_DEV_NOT_FOUND               = 0x0A000034; /**< 设备型号未找到*/

    /**
     * These codes share the 0x0A000000 prefix but sit in a separate band from 0x0A000BBB to
     * 0x0A000BC0, so they cannot collide with the consecutive SAR_ codes above.
     */
    public static final int ERR_PARAM_USN_ERROR             = 0x0A000BBB; /**< USN错误*/
    public static final int ERR_PARAM_DYNAMIC_CODE_ERROR    = 0x0A000BBC; /**< 动态口令码错误*/
    public static final int ERR_GEN_NOW_PASSWD_FAILED       = 0x0A000BBD; /**< 生成当前口令失败*/
    public static final int ERR_GET_STATIC_CODE_FAILED      = 0x0A000BBE; /**< 获取静态码失败*/
    /**
     * All four conditions listed in the existing comment lead to this one code, so a caller cannot
     * tell from the code alone which value did not match.
     */
    public static final int ERR_UNLOCK_ACTION_NOT_EQUAL_CURACTION  = 0x0A000BBF; /**< <解锁动作不匹配  8字节时间，VID，和PID中的任何一个和当前制卡管理器中保存的不一致*/
    public static final int ERR_VERIFY_PACKAGE_FAILED       = 0x0A000BC0; /**< 校验失败*/

    /**
     * 返回布尔值
     */
    public static final int TRUE                    = 0x00000001;
    /**
     * These are plain ints rather than Java booleans, so results must be compared with TRUE or
     * FALSE; TRUE has the same value as USER_TYPE and SGD_SM3.
     */
    public static final int FALSE                   = 0x00000000;

    /**
     * 用户类型
     */
    public static final int ADMIN_TYPE              = 0x00000000;
    /**
     * ADMIN_TYPE equals FALSE and SECURE_NEVER_ACCOUNT, so a zero here is meaningful only as a
     * user type argument.
     */
    public static final int USER_TYPE               = 0x00000001;

    /**
     * SKF算法标识
     */
    public static final int SGD_SM1_ECB             = 0x00000101;
    /**
     * Each block cipher ID packs the algorithm into the second byte and the mode into the low byte
     * as a single bit: ECB 0x01, CBC 0x02, CFB 0x04, OFB 0x08, MAC 0x10; for example SGD_SM4_CBC
     * is 0x0400 | 0x02 = 0x0402.
     */
    public static final int SGD_SM1_CBC             = 0x00000102;
    public static final int SGD_SM1_CFB             = 0x00000104;
    public static final int SGD_SM1_OFB             = 0x00000108;
    public static final int SGD_SM1_MAC             = 0x00000110;
    public static final int SGD_SSF33_ECB           = 0x00000201;
    public static final int SGD_SSF33_CBC           = 0x00000202;
    public static final int SGD_SSF33_CFB           = 0x00000204;
    public static final int SGD_SSF33_OFB           = 0x00000208;
    public static final int SGD_SSF33_MAC           = 0x00000210;
    public static final int SGD_SM4_ECB             = 0x00000401;
    public static final int SGD_SM4_CBC             = 0x00000402;
    public static final int SGD_SM4_CFB             = 0x00000404;
    public static final int SGD_SM4_OFB             = 0x00000408;
    public static final int SGD_SM4_MAC             = 0x00000410;
    public static final int SGD_ZUC_EEA3            = 0x00000801;
    public static final int SGD_ZUC_EIA3            = 0x00000802;
    /**
     * With the top bit set, these values are negative as Java ints, so 0x80000101 reads back as
     * -2147483391 when printed as a decimal.
     */
    public static final int SGD_3DES_ECB            = 0x80000101;
    public static final int SGD_3DES_CBC            = 0x80000102;
    public static final int SGD_3DES24_ECB          = 0x80000201;
    public static final int SGD_3DES24_CBC          = 0x80000202;
    public static final int SGD_AES_ECB             = 0x80000401;
    public static final int SGD_AES_CBC             = 0x80000402;
    /**
     * The asymmetric IDs sit in the third byte and above, clear of the hash bits in the low byte,
     * which lets the combined IDs below be built with OR.
     */
    public static final int SGD_RSA                 = 0x00010000;
    public static final int SGD_SM2                 = 0x00020100;
    public static final int SGD_SM2_1               = 0x00020200;
    public static final int SGD_SM2_2               = 0x00020400;
    public static final int SGD_SM2_3               = 0x00020800;
    /**
     * The hash IDs are single bits, so each combination with an asymmetric ID keeps both parts
     * recoverable with a mask.
     */
    public static final int SGD_SM3                 = 0x00000001;
    public static final int SGD_SHA1                = 0x00000002;
    public static final int SGD_SHA256              = 0x00000004;
    /**
     * SGD_SM3_RSA works out to 0x00010000 | 0x00000001 = 0x00010001; the other RSA pairings follow
     * the same pattern, giving 0x00010002 and 0x00010004.
     */
    public static final int SGD_SM3_RSA             = (SGD_RSA | SGD_SM3);
    public static final int SGD_SHA1_RSA            = (SGD_RSA | SGD_SHA1);
    public static final int SGD_SHA256_RSA          = (SGD_RSA | SGD_SHA256);
    /**
     * This pairing uses SGD_SM2_1 rather than SGD_SM2, giving 0x00020200 | 0x00000001 =
     * 0x00020201.
     */
    public static final int SGD_SM3_SM2             = (SGD_SM2_1 | SGD_SM3);

    /**
     * SKF权限标识
     */
    public static final int SECURE_NEVER_ACCOUNT     = 0x00000000;
    /**
     * The administrator and user rights are separate bits, so both can be granted together as
     * 0x11.
     */
    public static final int SECURE_ADM_ACCOUNT       = 0x00000001;
    public static final int SECURE_USER_ACCOUNT      = 0x00000010;
    /**
     * 0xFF includes both the administrator bit 0x01 and the user bit 0x10, so it covers every
     * right defined here.
     */
    public static final int SECURE_ANYONE_ACCOUNT    = 0x000000FF;

    /**
     * 设备状态
     */
    public static final int DEV_ABSENT_STATE        = 0x00000000;
    /**
     * DEV_UNKNOW_STATE is a third value and not a flag, so a state must be compared for equality
     * rather than tested bit by bit.
     */
    public static final int DEV_PRESENT_STATE       = 0x00000001;
    public static final int DEV_UNKNOW_STATE        = 0x00000002;

    /**
     * SKF常量
     */
    public static final int MAX_RSA_MODULUS_LEN         = 256;
    public static final int MAX_RSA_EXPONENT_LEN        = 4;
    /**
     * 512 bits is 64 bytes, so each coordinate or modulus buffer needs at most 64 bytes.
     */
    public static final int ECC_MAX_XCOORDINATE_BITS_LEN  = 512;
    public static final int ECC_MAX_YCOORDINATE_BITS_LEN  = 512;
    public static final int ECC_MAX_MODULUS_BITS_LEN  = 512;
    /**
     * IV buffers are capped at 32 entries regardless of which block cipher ID above is used.
     */
    public static final int MAX_IV_LEN                  = 32;

}
