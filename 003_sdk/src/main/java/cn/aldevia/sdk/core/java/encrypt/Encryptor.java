/*
 * Symmetric cipher contract: decrypt must invert encrypt for the same password bytes, and the
 * annotations allow a null password.
 */
package cn.aldevia.sdk.core.java.encrypt;

import java.security.GeneralSecurityException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Encryptor {
    @NotNull
    byte[] encrypt(@NotNull byte[] data,@Nullable byte[] pwdData) throws GeneralSecurityException;
    @NotNull
    byte[] decrypt(@NotNull byte[] encryptedData,@Nullable byte[] pwdData) throws GeneralSecurityException;
}
