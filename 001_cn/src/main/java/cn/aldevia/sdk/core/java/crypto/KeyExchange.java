package cn.aldevia.sdk.core.java.crypto;

import cn.aldevia.sdk.core.java.encrypt.DHParam;

public interface KeyExchange {
    DhParams generateParams(int size);

    DhKeyPair generateKeyPair(DhParams param);

    byte[] computeSharedSecret(byte[] generator, byte[] privateKey, byte[] prime, byte[] publicKey) throws NoSuchMethodException;

    DHParam toParam(DhParams dhParams);
}
