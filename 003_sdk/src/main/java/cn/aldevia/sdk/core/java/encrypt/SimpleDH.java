/*
 * Implements a Diffie-Hellman-style exchange over small integers. generateParams picks a modulus
 * in 1..1000 with generator 2. computeSharedKey raises the generator to a random exponent, and
 * computeSecret combines a peer value with a private exponent. Values travel as int-sized byte
 * arrays from ByteUtil.intToByte.
 */
package cn.aldevia.sdk.core.java.encrypt;

import cn.aldevia.sdk.common.ByteUtil;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidParameterSpecException;

public class SimpleDH implements KeyExchange {
    private static final int MAX_RANDOM = 1000;


    @Override
    public DHKeyPair computeSharedKey(byte pubPart, byte[] dhParam) throws Exception {
        // BigInteger reads the bytes as signed big-endian. A leading byte of 0x80 or more makes p
        // negative, and modPow then throws ArithmeticException.
        BigInteger p = new BigInteger(dhParam);

        BigInteger g = new BigInteger(new byte[]{pubPart});

        // The returned pair stores this exponent as sharedKey and g^priPart mod p as the public
        // key. For example, g=2, priPart=10 and p=1009 give 1024 mod 1009 = 15.
        BigInteger priPart = BigInteger.valueOf(randomPrivateValue());

        BigInteger pubPartB = g.modPow(priPart, p);

        SimpleKey sharedKey =new SimpleKey(priPart);
        SimpleKey pubKeyB = new SimpleKey(pubPartB);

        return new DHKeyPair(pubKeyB, sharedKey);
    }

    @Override
    public DHKeyPair computeSharedKeyFromParams(KeyExchangeParams params) throws Exception {
        // The generator is cast to a byte, so 2 stays 2 while 300 wraps to 44.
        return  computeSharedKey( (byte)(new BigInteger(params.paramG).intValue()), params.paramP);
    }

    @Override
    public KeyExchangeParams generateParams(int size) throws NoSuchAlgorithmException, InvalidParameterSpecException {

        int randomValue = randomPrivateValue();

        // The modulus is just a random value in 1..1000, for example 357, and the generator is
        // fixed at 2.
        byte[] dhParamP = ByteUtil.intToByte(BigInteger.valueOf(randomValue).intValue());

        return new KeyExchangeParams(dhParamP, ByteUtil.intToByte(BigInteger.valueOf(2).intValue()));

    }

    private int randomPrivateValue(){
        // nextInt(1000) gives 0..999, so adding one yields 1..1000 and never zero.
        return new SecureRandom().nextInt(MAX_RANDOM) + 1  ;
    }


    @Override
    public byte[] computeSecret(byte[] pubKey, byte[] priKey, byte[] dhParamP, byte[] dhParamG) throws Exception {
        BigInteger pubKeyInt;
        BigInteger priKeyInt;
        BigInteger paramP;
        // If any of these three inputs is null, the method returns null instead of a secret.
        if (dhParamP != null && pubKey != null && priKey!=null){
            paramP = new BigInteger(dhParamP);
            pubKeyInt = new BigInteger(pubKey);
            priKeyInt = new BigInteger(priKey);
            BigInteger shareKey = pubKeyInt.modPow(priKeyInt, paramP);
            // intValue keeps only the low 32 bits. That is exact while p stays within the range
            // generateParams produces.
            return ByteUtil.intToByte(shareKey.intValue());
        }

        return null;
    }

    @Override
    public DHParam toDHParam(KeyExchangeParams params) {
        // paramG must hold at least four bytes, because only the byte at index 3 is kept.
        return new DHParam(params.paramP,params.paramG[3]);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    private static class SimpleKey implements PrivateKey, PublicKey {

        private BigInteger mValue;

        public SimpleKey(BigInteger value){
            mValue = value;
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
            return ByteUtil.intToByte(mValue.intValue());
        }

    }
}
