/*
 * Local-network session whose secret is either given at construction together with its id, or
 * derived later from a generated key pair. It also carries a one-byte state.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.ByteUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * <pre>
 * 封装了核心协议中本地session相关的内容
</pre> *
 */
final class LocalSession extends AbstractSession{
    /**
     * Defaults to 0 until setState is called; no logic in this class reads it.
     */
    private byte state;

    /**
     * Built with no app keys or parameters, so a later updateDevSessionPubKey with a new device
     * key would clear this given secret.
     */
    LocalSession(String sessionId, byte[] sessionSecretKey) {
        setSessionId(sessionId);
        setSessionSecretKey(sessionSecretKey);
    }

    LocalSession(short paramLength, byte dhType) throws Exception {
        super(paramLength, dhType);
    }

    @NotNull
    @Override
    protected String getSessionName() {
        return "LocalSession";
    }

    /**
     * A null secret is stored as ByteUtil.EMPTY_BYTES, so isSessionValid stays false.
     */
    protected void setSessionSecretKey(@Nullable byte[] secretKey) {
        if (secretKey == null) {
            this.sessionKey = ByteUtil.EMPTY_BYTES;
        } else {
            this.sessionKey = secretKey;
        }
    }

    public void setState(byte state) {
        this.state = state;
    }

    public byte getState() {
        return state;
    }

}
