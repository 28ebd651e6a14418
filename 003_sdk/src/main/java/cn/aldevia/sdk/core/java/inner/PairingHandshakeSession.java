/*
 * Session used during a pairing handshake; it adds nothing beyond its log tag to AbstractSession.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.java.encrypt.DHParam;

import org.jetbrains.annotations.NotNull;

final class PairingHandshakeSession extends AbstractSession {

    public PairingHandshakeSession(byte[] priKey, byte[] pubKey, DHParam dhParams) {
        super(priKey, pubKey, dhParams);
    }

    public PairingHandshakeSession(short keyParamLength, byte dhType) throws Exception {
        super(keyParamLength, dhType);
    }

    @NotNull
    @Override
    protected String getSessionName() {
        return "PairingHandshakeSession";
    }
}
