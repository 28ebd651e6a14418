package cn.aldevia.sdk.core.java.encrypt;

import cn.aldevia.sdk.core.java.crypto.DhKeyPair;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * The key pair of a local key exchange, under the name the 003 engine uses for 001's DhKeyPair.
 */
public class DHKeyPair extends DhKeyPair {

    public DHKeyPair(PublicKey publicKey, PrivateKey privateKey) {
        super(publicKey, privateKey);
    }
}
