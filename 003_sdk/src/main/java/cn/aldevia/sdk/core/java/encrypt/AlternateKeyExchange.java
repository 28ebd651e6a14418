package cn.aldevia.sdk.core.java.encrypt;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Diffie-Hellman of dhType 1, on the JDK's "DH" provider.
 */
public class AlternateKeyExchange implements KeyExchange {

    @Override
    public KeyExchangeParams generateParams(int size) throws Exception {
        AlgorithmParameterGenerator generator = AlgorithmParameterGenerator.getInstance("DH");
        generator.init(size);
        DHParameterSpec spec = generator.generateParameters().getParameterSpec(DHParameterSpec.class);
        return new KeyExchangeParams(spec.getP().toByteArray(), spec.getG().toByteArray());
    }

    @Override
    public DHKeyPair computeSharedKey(byte pubPart, byte[] dhParam) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(new BigInteger(1, dhParam), BigInteger.valueOf(pubPart)));
        KeyPair keyPair = generator.generateKeyPair();
        return new DHKeyPair(keyPair.getPublic(), keyPair.getPrivate());
    }

    @Override
    public DHKeyPair computeSharedKeyFromParams(KeyExchangeParams params) throws Exception {
        return computeSharedKey(toDHParam(params).dhParamG, params.paramP);
    }

    @Override
    public byte[] computeSecret(byte[] pubKey, byte[] priKey, byte[] dhParamP, byte[] dhParamG) throws Exception {
        if (pubKey == null || priKey == null || dhParamP == null) {
            return null;
        }
        DHPrivateKey key = (DHPrivateKey) KeyFactory.getInstance("DH").generatePrivate(new PKCS8EncodedKeySpec(priKey));
        return new BigInteger(1, pubKey).modPow(key.getX(), new BigInteger(1, dhParamP)).toByteArray();
    }

    @Override
    public DHParam toDHParam(KeyExchangeParams params) {
        return new DHParam(params.paramP, params.paramG[params.paramG.length - 1]);
    }
}
