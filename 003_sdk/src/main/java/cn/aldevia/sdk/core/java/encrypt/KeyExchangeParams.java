/*
 * Carries a Diffie-Hellman prime P and generator G as the byte arrays passed in.
 */
package cn.aldevia.sdk.core.java.encrypt;

public class KeyExchangeParams {
    public final byte[] paramP;
    public final byte[] paramG;

    public KeyExchangeParams(byte[] paramP, byte[] paramG) {
        this.paramP = paramP;
        this.paramG = paramG;
    }
}
