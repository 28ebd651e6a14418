/*
 * Adapts DhKeyExchange to the KeyExchange interface. Parameters and key pairs come from
 * DhKeyExchange, while the shared secret is computed directly as pubKey^x mod p, with x taken from
 * the PKCS#8-encoded private key.
 */
package cn.aldevia.sdk.core.java.encrypt;

import cn.aldevia.sdk.core.java.crypto.DhKeyExchange;
import cn.aldevia.sdk.core.java.crypto.DhKeyPair;
import cn.aldevia.sdk.core.java.crypto.DhParams;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;

/**
 * Diffie-Hellman of dhType 1: 001's DhKeyExchange (the JDK's "DH" provider) behind the 003
 * engine's KeyExchange.
 */
public class AlternateKeyExchange implements KeyExchange {

    private final DhKeyExchange dhKeyExchange = new DhKeyExchange();

    @Override
    public KeyExchangeParams generateParams(int size) {
        DhParams params = dhKeyExchange.generateParams(size);
        return new KeyExchangeParams(params.prime, params.generator);
    }

    @Override
    public DHKeyPair computeSharedKey(byte pubPart, byte[] dhParam) {
        DhKeyPair keyPair = dhKeyExchange.generateKeyPair(
                new DhParams(new BigInteger(1, dhParam).toByteArray(), new byte[]{pubPart}));
        return new DHKeyPair(keyPair.publicKey, keyPair.privateKey);
    }

    @Override
    public DHKeyPair computeSharedKeyFromParams(KeyExchangeParams params) {
        // Only the last byte of paramG reaches the generator, through toDHParam.
        return computeSharedKey(toDHParam(params).dhParamG, params.paramP);
    }

    @Override
    public byte[] computeSecret(byte[] pubKey, byte[] priKey, byte[] dhParamP, byte[] dhParamG) throws Exception {
        // dhParamG is neither checked nor used. Missing inputs give null instead of an exception.
        if (pubKey == null || priKey == null || dhParamP == null) {
            return null;
        }
        DHPrivateKey key = (DHPrivateKey) KeyFactory.getInstance("DH").generatePrivate(new PKCS8EncodedKeySpec(priKey));
        // toByteArray is big-endian two's complement, so the secret may carry an extra leading
        // zero byte or be shorter than p.
        return new BigInteger(1, pubKey).modPow(key.getX(), new BigInteger(1, dhParamP)).toByteArray();
    }

    @Override
    public DHParam toDHParam(KeyExchangeParams params) {
        // Keeps only the last byte of G, so {0x00, 0x02} gives generator 2. An empty paramG throws
        // ArrayIndexOutOfBoundsException.
        return new DHParam(params.paramP, params.paramG[params.paramG.length - 1]);
    }
}
