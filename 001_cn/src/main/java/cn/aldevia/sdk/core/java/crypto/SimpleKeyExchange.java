/*
 * Runs a Diffie-Hellman style exchange with BigInteger modPow over int-sized values. The value
 * stored as prime in generateParams and every private key are random numbers from 1 to 1000, the
 * generator is 2, and keys and secrets are encoded with ByteUtil.intToByte.
 */
package cn.aldevia.sdk.core.java.crypto;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.encrypt.DHParam;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

public class SimpleKeyExchange implements KeyExchange {
    /**
     * Wraps one BigInteger as both public and private key so DhKeyPair can hold it; getEncoded
     * keeps only the low 32 bits through intValue.
     */
    private static class SimpleKey implements PrivateKey, PublicKey {
        private BigInteger value;

        public SimpleKey(BigInteger value) {
            this.value = value;
        }

        @Override
        public String getAlgorithm() {
            return "SimpleDH";
        }

        @Override
        public String getFormat() {
            return "SimpleDH";
        }

        @Override
        public byte[] getEncoded() {
            return ByteUtil.intToByte(value.intValue());
        }
    }

    @Override
    public DhParams generateParams(int size) {
        int prime = randomSecret();
        int generator = 2;
        return new DhParams(ByteUtil.intToByte(BigInteger.valueOf(prime).intValue()), ByteUtil.intToByte(BigInteger.valueOf(generator).intValue()));
    }

    /**
     * Example with p = 11, g = 2 and a drawn private key of 3: the public key is 2^3 mod 11 = 8.
     */
    public DhKeyPair createKeyPair(byte g, byte[] p) {
        BigInteger bigP = new BigInteger(p);
        BigInteger bigG = new BigInteger(new byte[]{g});
        BigInteger bigPriKey = BigInteger.valueOf(randomSecret());
        BigInteger bigPubKey = bigG.modPow(bigPriKey, bigP);
        SimpleKey priKey = new SimpleKey(bigPriKey);
        SimpleKey pubKey = new SimpleKey(bigPubKey);
        return new DhKeyPair(pubKey, priKey);
    }

    @Override
    public DhKeyPair generateKeyPair(DhParams params) {
        return createKeyPair((byte) new BigInteger(params.generator).intValue(), params.prime);
    }

    private int randomSecret() {
        SecureRandom r = new SecureRandom();
        // nextInt(1000) yields 0 to 999, so adding 1 gives 1 to 1000 and never zero.
        return r.nextInt(1000) + 1;
    }

    @Override
    public byte[] computeSharedSecret(byte[] bobPub, byte[] alicePri, byte[] p, byte[] opt) {
        byte[] sharedSecret = null;
        // If any of the three arrays is null, the method returns null instead of throwing.
        if (p != null && bobPub != null && alicePri != null) {
            BigInteger bobKey = new BigInteger(bobPub);
            BigInteger aliceKey = new BigInteger(alicePri);
            BigInteger bigP = new BigInteger(p);
            // Example: bobPub 8, alicePri 4 and p 11 give 8^4 mod 11 = 4096 mod 11 = 4.
            sharedSecret = ByteUtil.intToByte(bobKey.modPow(aliceKey, bigP).intValue());
        }

        return sharedSecret;
    }

    @Override
    public DHParam toParam(DhParams dhParams) {
        // Reads the generator from index 3, so the array must hold at least four bytes, as the
        // intToByte form from generateParams does.
        return new DHParam(dhParams.prime, dhParams.generator[3]);
    }
}
