package cn.aldevia.sdk.core.java.encrypt;

import java.security.PrivateKey;
import java.security.PublicKey;

public class DHKeyPair {
    public final PublicKey publicKey;
    public final PrivateKey privateKey;

    public DHKeyPair(PublicKey publicKey, PrivateKey privateKey) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
    }
}
