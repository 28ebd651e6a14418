/*
 * Provides static AES/CBC/PKCS5Padding encryption and decryption over a raw key. Each call builds
 * a fresh Cipher with the same fixed IV from ProtocolConstant, so both sides must share that key
 * and IV to round-trip.
 */
package cn.aldevia.sdk.core.java.encrypt;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;

public class AESHelper {
    private static final String TAG = "AESHelper";
    /**
     * This flag is public and mutable. When it is true, every call logs its thread id and the full
     * input as hex at error level.
     */
    public static boolean DEBUG = false;

    @NotNull
    public static byte[] encrypt(@NotNull byte[] data, @NotNull byte[] pwdData) throws GeneralSecurityException {
        if (DEBUG) {
            XLog.e(TAG, "encryptAESCBC: thread=" + Thread.currentThread().getId() + " data=" + ByteUtil.bytesToHex(data));
        }
        // SecretKeySpec accepts any length, but Cipher.init rejects keys that are not 16, 24 or 32
        // bytes.
        SecretKeySpec skeySpec = new SecretKeySpec(pwdData, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(ProtocolConstant.SESSION_LOCAL_ENCRYPTION_AES_IV));
        // Padding rounds the output up to the next multiple of 16, so 5 input bytes yield 16 and
        // 16 input bytes yield 32.
        return cipher.doFinal(data);
    }

    @NotNull
    public static byte[] decrypt(@NotNull byte[] encryptedData, @NotNull byte[] pwdData) throws GeneralSecurityException {
        if (DEBUG) {
            XLog.e(TAG, "decryptAESCBC: thread=" + Thread.currentThread().getId() + " data=" + ByteUtil.bytesToHex(encryptedData));
        }
        SecretKeySpec skeySpec = new SecretKeySpec(pwdData, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(ProtocolConstant.SESSION_LOCAL_ENCRYPTION_AES_IV));
        // An input whose length is not a multiple of 16, or a mismatched key, typically surfaces
        // here as a GeneralSecurityException.
        return cipher.doFinal(encryptedData);
    }
}
