/*
 * Encrypts and decrypts with AES through AESHelper. The key is the MD5 digest of the supplied
 * password bytes. A null password turns both directions into a pass-through.
 */
package cn.aldevia.sdk.core.java.encrypt;

import cn.aldevia.sdk.common.ByteUtil;

import java.security.GeneralSecurityException;

import org.jetbrains.annotations.NotNull;

public class AESEncryptor implements Encryptor {

    @Override
    @NotNull
    public byte[] encrypt(@NotNull byte[] data, byte[] pwdData) throws GeneralSecurityException {
        if (pwdData != null) {
            return AESHelper.encrypt(data, ByteUtil.digestMD5(pwdData));
        }
        // Nothing is copied here: the caller gets back the same array it passed in.
        return data;
    }

    @Override
    @NotNull
    public byte[] decrypt(@NotNull byte[] encryptedData, byte[] pwdData) throws GeneralSecurityException {
        if (pwdData != null) {
            return AESHelper.decrypt(encryptedData, ByteUtil.digestMD5(pwdData));
        }
        return encryptedData;
    }

}
