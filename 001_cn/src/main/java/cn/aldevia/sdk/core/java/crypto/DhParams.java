/*
 * Prime and generator for a key exchange, stored as byte arrays.
 */
package cn.aldevia.sdk.core.java.crypto;

public class DhParams {
    public byte[] prime;
    public byte[] generator;

    public DhParams(byte[] prime, byte[] generator) {
        this.prime = prime;
        this.generator = generator;
    }
}
