/*
 * Implements KeyExchange with the platform's JCA Diffie-Hellman provider. generateParams creates a
 * prime and generator for the requested size and returns them as BigInteger byte arrays, and
 * generateKeyPair rebuilds a DHParameterSpec from those arrays to draw a key pair. Provider
 * failures are rethrown unwrapped via sneakyThrow.
 */
package cn.aldevia.sdk.core.java.crypto;

import cn.aldevia.sdk.core.java.encrypt.DHParam;

import java.math.BigInteger;
import java.security.AlgorithmParameterGenerator;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class DhKeyExchange implements KeyExchange {

    @Override
    public DhKeyPair generateKeyPair(DhParams params) {
        try {
            // new BigInteger(byte[]) reads the arrays as signed big-endian, which matches
            // toByteArray in generateParams; toByteArray adds a leading zero byte when the top bit
            // is set, keeping both values positive.
            DHParameterSpec dhParameterSpec = new DHParameterSpec(new BigInteger(params.prime), new BigInteger(params.generator));
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("DH");
            keyGen.initialize(dhParameterSpec);
            KeyPair keyPair = keyGen.generateKeyPair();

            DHPublicKey publicKey = (DHPublicKey) keyPair.getPublic();
            DHPrivateKey privateKey = (DHPrivateKey) keyPair.getPrivate();
            return new DhKeyPair(publicKey, privateKey);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public DhParams generateParams(int size) {
        try {
            AlgorithmParameterGenerator paramGen = AlgorithmParameterGenerator.getInstance("DH");
            paramGen.init(size);
            AlgorithmParameters params = paramGen.generateParameters();
            DHParameterSpec dhSpec = params.getParameterSpec(DHParameterSpec.class);
            return new DhParams(dhSpec.getP().toByteArray(), dhSpec.getG().toByteArray());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    @Override
    public byte[] computeSharedSecret(byte[] pub, byte[] pri, byte[] p, byte[] g) throws NoSuchMethodException {
        throw new NoSuchMethodException("not implement yet");
    }

    @Override
    public DHParam toParam(DhParams p) {
        // Only generator[0] is passed on, so this equals the generator only when it fits in one
        // byte; a generator of 2, for example, serialises to {2}.
        return new DHParam(p.prime, p.generator[0]);
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
