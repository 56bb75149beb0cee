/*
 * Declares the native entry points of a smart-device interface, grouped by the Chinese section
 * headings. Handles are nested: ConnectDev yields a device handle, OpenApplication or
 * CreateApplication take it and yield an application handle, and OpenContainer or CreateContainer
 * take that and yield a container handle. Calls that start a multi-step operation, such as
 * DigestInit, MacInit, SetSymmKey or GenerateAgreementDataWithECC, hand back one more long handle
 * that the later steps take by value. The static initializer must finish loading the library
 * before any of these methods can be bound and called.
 */
package com.ralvalor.skfapi;

import com.ralvalor.skfapi.bean.*;

/**
 * These are Java bindings to the native skfproxy library, and every method returns an int. Values
 * the native side hands back arrive in one-element int[] or long[] arrays or in the passed blob
 * object, since Java has no out-parameters.
 */
public class SkfApi {
    static {

        // System.loadLibrary turns the bare name into a platform file name through
        // System.mapLibraryName, such as libskfproxy.so on Linux or skfproxy.dll on Windows, and
        // looks for it along java.library.path.
        try {
            // The library loads once, when this class is first initialized. A load failure is
            // rethrown, so the class fails to initialize with the failure as its cause.
            System.loadLibrary("skfproxy");
        } catch (Throwable e) {
            // Once initialization has failed, each later use of SkfApi in the same JVM throws
            // NoClassDefFoundError instead of trying the load again.
            throw e;
        }
    }

    /**
     * 系统函数
     */

    public native int WaitForDevEvent(byte[] szDevPath, int[] pulDevPathLen, int[] pulEvent);

    /**
     * Takes no parameters and returns only the int status, so it is the one method in this class
     * with no buffer, handle or out-array.
     */
    public native int CancelWaitForDevEvent();

    /**
     * szNameList and pulSize have the same list-plus-length shape as EnumApplication, EnumFiles
     * and EnumContainer, with pulSize as a one-element int array. nPKCS11 is passed by value as a
     * plain int.
     */
    public native int EnumDev(int nPKCS11, byte[] szNameList, int[] pulSize);

    /**
     * phDev needs at least one element; the long read from phDev[0] is what the later hDev
     * parameters take.
     */
    public native int ConnectDev(byte[] szName, long[] phDev);

    /**
     * The handle is passed by value, so the long the caller still holds from phDev[0] is not
     * cleared on the Java side by this call.
     */
    public native int DisConnectDev(long hDev);

    public native int GetDevState(byte[] szName, int[] pulDevState);

    public native int SetLabel(long hDev, byte[] szLabel);

    /**
     * The caller supplies the DevInfo instance and results land in its fields, the same way
     * GetFileInfo fills a caller-supplied FileAttribute.
     */
    public native int GetDevInfo(long hDev, DevInfo pDevInfo);

    public native int LockDev(long hDev, int nTimeOut);

    public native int UnlockDev(long hDev);

    /**
     * 设备管理函数
     */

    public native int Transmit(long hDev, byte[] pbCommand, int ulCommandLen, byte[] pbData, int[] pulResponseLen);

    public native int ChangeDevAuthKey(long hDev, byte[] pbKeyValue, int ulKeyLen);

    public native int DevAuth(long hDev, byte[] pbAuthData, int ulLen);

    /**
     * pulRetryCount is a one-element out-array, so a retry count can come back even when the
     * returned int is not a success value.
     */
    public native int ChangePIN(long hDev, int ulPINType, byte[] szOldPIN, byte[] szNewPIN, int[] pulRetryCount);

    /**
     * pbDefaultPin is typed int[] rather than boolean[], so whatever it reports arrives as an int
     * in pbDefaultPin[0].
     */
    public native int GetPINInfo(long hDev, int ulPINType, int[] pulMaxRetryCount, int[] pulRemainRetryCount, int[] pbDefaultPin);

    public native int VerifyPIN(long hDev, int ulPINType, byte[] szPIN, int[] pulRetryCount);

    /**
     * Unlike ChangePIN and VerifyPIN, there is no ulPINType parameter here, so the PIN kinds
     * involved are fixed by the parameter list itself.
     */
    public native int UnblockPIN(long hDev, byte[] szAdminPIN, byte[] szNewUserPIN, int[] pulRetryCount);

    public native int ClearSecureState(long hDev);

    /**
     * 应用管理函数
     */

    public native int CreateApplication(long hDev, byte[] szAppName, byte[] szAdminPIN, int dwAdminPinRetryCount, byte[] szUserPIN, int dwUserPinRetryCount, int dwCreateFileRights, long[] phApplication);

    public native int EnumApplication(long hDev, byte[] szAppNameList, int[] pulSize);

    public native int DeleteApplication(long hDev, byte[] szAppName);

    /**
     * The application handle arrives in phApplication[0] and feeds the hApplication parameter of
     * the file and container calls. Those take it the same way hDev is taken from ConnectDev.
     */
    public native int OpenApplication(long hDev, byte[] szAppName, long[] phApplication);

    public native int CloseApplication(long hApplication);

    /**
     * 文件管理函数
     */

    public native int CreateFile(long hApplication, byte[] szFileName, int ulFileSize, int ulReadRights, int ulWriteRights);

    public native int DeleteFile(long hApplication, byte[] szFileName);

    public native int EnumFiles(long hApplication, byte[] szFileList, int[] pulSize);

    public native int GetFileInfo(long hApplication, byte[] szFileName, FileAttribute pFileInfo);

    /**
     * ulOffset and ulSize are signed Java ints, so values above 2147483647 cannot be expressed.
     * The count placed in szOutData comes back in pulOutLen[0].
     */
    public native int ReadFile(long hApplication, byte[] szFileName, int ulOffset, int ulSize, byte[] szOutData, int[] pulOutLen);

    /**
     * The length travels separately from pbInData, so ulInLen may cover only a leading part of the
     * array.
     */
    public native int WriteFile(long hApplication, byte[] szFileName, int ulOffset, byte[] pbInData, int ulInLen);

    /**
     * 容器管理函数
     */

    public native int CreateContainer(long hApplication, byte[] szContainerName, long[] phContainer);

    public native int DeleteContainer(long hApplication, byte[] szContainerName);

    public native int EnumContainer(long hApplication, byte[] szContainerList, int[] pulSize);

    /**
     * The container handle from phContainer[0] is the hContainer used by certificate, key-pair and
     * signing calls.
     */
    public native int OpenContainer(long hApplication, byte[] szContainerName, long[] phContainer);

    public native int CloseContainer(long hContainer);

    public native int GetContainerType(long hContainer, int[] pulContainerType);

    public native int ImportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int ulCertLen);

    /**
     * Import takes the certificate length by value, but export takes it as int[] so the native
     * side can write back the length it actually placed in pbCert.
     */
    public native int ExportCertificate(long hContainer, int bSignFlag, byte[] pbCert, int[] pulCertLen);

    /**
     * 密码服务函数
     */

    public native int GenRandom(long hDev, byte[] pbRandom, int ulRandomLen);

    /**
     * Takes a device handle and fills a private-key blob. GenRSAKeyPair, by contrast, takes a
     * container handle and fills only a public-key blob.
     */
    public native int GenExtRSAKey(long hDev, int ulBitsLen, RsaPrivateKeyBlob pBlob);

    public native int GenRSAKeyPair(long hContainer, int ulBitsLen, RsaPublicKeyBlob pBlob);

    public native int ImportRSAKeyPair(long hContainer, int ulSymAlgId, byte[] pbWrappedKey, int ulWrappedKeyLen, byte[] pbEncryptedData, int ulEncryptedDataLen);

    public native int RSASignData(long hContainer, byte[] pbData, int ulDataLen, byte[] pbSignature, int[] pulSignLen);

    public native int RSAVerify(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbData, int ulDataLen, byte[] pbSignature, int ulSignLen);

    /**
     * Three results come back at once: bytes in pbData, their length in pulDataLen[0], and a new
     * session-key handle in phSessionKey[0].
     */
    public native int RSAExportSessionKey(long hContainer, int ulAlgID, RsaPublicKeyBlob pPubKey, byte[] pbData, int[] pulDataLen, long[] phSessionKey);

    public native int ExtRSAPubKeyOperation(long hDev, RsaPublicKeyBlob pRSAPubKeyBlob, byte[] pbInput, int ulInputLen, byte[] pbOutput, int[] pulOutputLen);

    public native int ExtRSAPriKeyOperation(long hDev, RsaPrivateKeyBlob pRSAPriKeyBlob, byte[] pbInput, int ulInputLen, byte[] pbOutput, int[] pulOutputLen);

    public native int GenECCKeyPair(long hContainer, int ulAlgId, EccPublicKeyBlob pBlob);

    public native int ImportECCKeyPair(long hContainer, EnvelopedKeyBlob pEnvelopedKeyBlob);

    public native int ECCSignData(long hContainer, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature);

    public native int ECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature);

    public native int ECCExportSessionKey(long hContainer, int ulAlgId, EccPublicKeyBlob pPubKey, EccCipherBlob pData, long[] phSessionKey);

    public native int ExtECCEncrypt(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbPlainText, int ulPlainTextLen, EccCipherBlob pCipherText);

    public native int ExtECCDecrypt(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, EccCipherBlob pCipherText, byte[] pbPlainText, int[] pulPlainTextLen);

    public native int ExtECCSign(long hDev, EccPrivateKeyBlob pECCPriKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature);

    public native int ExtECCVerify(long hDev, EccPublicKeyBlob pECCPubKeyBlob, byte[] pbData, int ulDataLen, EccSignatureBlob pSignature);

    /**
     * The long placed in phAgreementHandle[0] is the value GenerateKeyWithECC takes as
     * hAgreementHandle. Both that path and GenerateAgreementDataAndKeyWithECC end with a key
     * handle in phKeyHandle[0].
     */
    public native int GenerateAgreementDataWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pTempECCPublicKeyBlob, byte[] pbID, int ulIDLen, long[] phAgreementHandle);

    public native int GenerateAgreementDataAndKeyWithECC(long hContainer, int ulAlgId, EccPublicKeyBlob pSponsorECCPubKeyBlob, EccPublicKeyBlob pSponsorTempECCPubKeyBlob, EccPublicKeyBlob pTempECCPublicKeyBlob, byte[] pbID, int ulIDLen, byte[] pbSponsorID, int ulSponsorIDLen, long[] phKeyHandle);

    public native int GenerateKeyWithECC(long hAgreementHandle, EccPublicKeyBlob pECCPubKeyBlob, EccPublicKeyBlob pTempECCPubKeyBlob, byte[] pbID, int ulIDLen, long[] phKeyHandle);

    public native int ExportPublicKey(long hContainer, int uiKeyBits, byte[] pbPublicKey, int[] pulPublicKeyLen);

    public native int ImportSessionKey(long hContainer, int ulAlgId, byte[] pbWrapedData, int ulWrapedLen, long[] phKey);

    public native int SetSymmKey(long hDev, byte[] pbKey, int ulAlgID, long[] phKey);

    /**
     * Encrypt, EncryptUpdate and EncryptFinal all take the same hKey that EncryptInit receives.
     * That key handle comes from phKey[0] of SetSymmKey or ImportSessionKey.
     */
    public native int EncryptInit(long hKey, BlockCipherParam pEncryptParam);

    public native int Encrypt(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen);

    public native int EncryptUpdate(long hKey, byte[] pbData, int ulDataLen, byte[] pbEncryptedData, int[] pulEncryptedLen);

    /**
     * Unlike EncryptUpdate, the final step takes no input data, only an output buffer and its
     * length array.
     */
    public native int EncryptFinal(long hKey, byte[] pbEncryptedData, int[] pulEncryptedDataLen);

    /**
     * DecryptInit has the same shape as EncryptInit, setting up hKey with a BlockCipherParam
     * before Decrypt, DecryptUpdate or DecryptFinal.
     */
    public native int DecryptInit(long hKey, BlockCipherParam pDecryptParam);

    public native int Decrypt(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen);

    public native int DecryptUpdate(long hKey, byte[] pbEncryptedData, int ulEncryptedLen, byte[] pbData, int[] pulDataLen);

    public native int DecryptFinal(long hKey, byte[] pbDecryptedData, int[] pulDecryptedDataLen);

    /**
     * Besides the algorithm id, it takes an ECC public-key blob and an ID buffer with its length.
     * The handle it writes to phHash[0] feeds Digest, DigestUpdate and DigestFinal.
     */
    public native int DigestInit(long hDev, int ulAlgID, EccPublicKeyBlob pPubKey, byte[] pbID, int ulIDlen, long[] phHash);

    public native int Digest(long hHash, byte[] pbData, int ulDataLen, byte[] pbHashData, int[] pulHashLen);

    public native int DigestUpdate(long hHash, byte[] pbData, int ulDataLen);

    public native int DigestFinal(long hHash, byte[] pHashData, int[] pulHashLen);

    /**
     * Turns a key handle into a separate MAC handle in phMac[0]. Mac, MacUpdate and MacFinal then
     * take that hMac and not hKey.
     */
    public native int MacInit(long hKey, BlockCipherParam pMacParam, long[] phMac);

    public native int Mac(long hMac, byte[] pbData, int ulDataLen, byte[] pbMacData, int[] pulMacLen);

    /**
     * Like DigestUpdate, it has no output parameters, and the MAC bytes are only read back through
     * Mac or MacFinal.
     */
    public native int MacUpdate(long hMac, byte[] pbData, int ulDataLen);

    public native int MacFinal(long hMac, byte[] pbMacData, int[] pulMacLen);

    /**
     * 句柄管理函数
     */

    public native int CloseHandle(long hHandle);
}
