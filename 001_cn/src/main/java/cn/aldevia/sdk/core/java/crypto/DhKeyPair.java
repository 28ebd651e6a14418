/*
 * Holds the public and private halves of one key pair from either KeyExchange implementation.
 */
package cn.aldevia.sdk.core.java.crypto;

import java.security.PrivateKey;
import java.security.PublicKey;

public class DhKeyPair {
    public PublicKey publicKey;
    public PrivateKey privateKey;

    public DhKeyPair(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
