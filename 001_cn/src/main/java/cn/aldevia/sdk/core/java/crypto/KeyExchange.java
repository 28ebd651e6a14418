package cn.aldevia.sdk.core.java.crypto;

import cn.aldevia.sdk.core.model.XLinkCoreDevice;

public interface KeyExchange {
    DhParams generateParams(int size);

    DhKeyPair generateKeyPair(DhParams param);

    byte[] computeSharedSecret(byte[] generator, byte[] privateKey, byte[] prime, byte[] publicKey) throws NoSuchMethodException;

    XLinkCoreDevice.DHParam toParam(DhParams dhParams);
}
