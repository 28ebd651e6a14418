/*
 * Key exchange contract: create parameters, draw key pairs, derive a shared secret, and convert
 * parameters to DHParam.
 */
package cn.aldevia.sdk.core.java.crypto;

import cn.aldevia.sdk.core.java.encrypt.DHParam;

public interface KeyExchange {
    DhParams generateParams(int size);

    DhKeyPair generateKeyPair(DhParams param);

    byte[] computeSharedSecret(byte[] publicKey, byte[] privateKey, byte[] prime, byte[] generator) throws NoSuchMethodException;

    DHParam toParam(DhParams dhParams);
}
