/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using the caller's
 * key and the fixed IV ProtocolConstant.SESSION_LOCAL_ENCRYPTION_AES_IV in both directions.
 * Checked cipher exceptions, such as BadPaddingException for a wrong key or corrupted data, are
 * rethrown unchanged through sneakyThrow instead of being wrapped.
 */
package cn.aldevia.sdk.core.java.crypto;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesHelper {
    /**
     * When true, each call logs its input bytes as hex: plaintext for encrypt, ciphertext for
     * decrypt.
     */
    public static boolean logEnabled = false;

    public static byte[] encrypt(byte[] input, byte[] key) {
        try {
            // A null key is only logged; execution goes on and SecretKeySpec then throws, which
            // sneakyThrow passes on.
            if (null == key) {
                XLog.i("AESHelper", "weird,happened in [AESHelper-encryptAESCBC] key for encrypting data should not be null,maybe happened in a error state");
            }
            if (logEnabled) {
                XLog.e("AESHelper", "encryptAESCBC: thread=" + Thread.currentThread().getId() + " data=" + ByteUtil.bytesToHex(input));
            }
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(ProtocolConstant.SESSION_LOCAL_ENCRYPTION_AES_IV);
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, iv);

            return cipher.doFinal(input);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public static byte[] decrypt(byte[] input, byte[] key) {
        try {
            // Unlike encrypt, a null key returns null rather than throwing, so callers must check
            // the result.
            if (key == null) {
                return null;
            }
            if (logEnabled) {
                XLog.e("AESHelper", "decryptAESCBC: thread=" + Thread.currentThread().getId() + " data=" + ByteUtil.bytesToHex(input));
            }
            SecretKeySpec keyspec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(ProtocolConstant.SESSION_LOCAL_ENCRYPTION_AES_IV);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, iv);
            return cipher.doFinal(input);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
