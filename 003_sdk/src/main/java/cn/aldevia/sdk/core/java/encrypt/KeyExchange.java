package cn.aldevia.sdk.core.java.encrypt;

/**
 * One Diffie-Hellman variant of the local session handshake (EncryptManager picks it by dhType).
 */
public interface KeyExchange {
    KeyExchangeParams generateParams(int size) throws Exception;

    DHKeyPair computeSharedKey(byte pubPart, byte[] dhParam) throws Exception;

    DHKeyPair computeSharedKeyFromParams(KeyExchangeParams params) throws Exception;

    byte[] computeSecret(byte[] pubKey, byte[] priKey, byte[] dhParamP, byte[] dhParamG) throws Exception;

    DHParam toDHParam(KeyExchangeParams params);
}
