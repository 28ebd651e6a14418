/*
 * A process-wide singleton, created lazily through the holder idiom. It exposes one shared AES
 * Encryptor and picks one of two shared KeyExchange instances from a device's DH type byte.
 */
package cn.aldevia.sdk.core.java.encrypt;

import org.jetbrains.annotations.NotNull;

public final class EncryptManager {
    public static final Encryptor defaultEncryptor = new AESEncryptor();

    private KeyExchange dhKeyExchange;
    private KeyExchange alternateKeyExchange;
    private static class Holder {
        private static final EncryptManager INSTANCE = new EncryptManager();
    }

    public static EncryptManager getInstance(){
        return Holder.INSTANCE;
    }

    EncryptManager() {
        dhKeyExchange = new SimpleDH();
        alternateKeyExchange = new AlternateKeyExchange();
    }

    @NotNull
    public KeyExchange getKeyExchange(byte dhType){
        switch (dhType) {
            case (byte) 0x00:
                return dhKeyExchange;
            case (byte) 0x01:
                return alternateKeyExchange;
            // Any unrecognised type, for example 0x05, falls back to SimpleDH instead of failing.
            default:
                return dhKeyExchange;
        }
    }
}
