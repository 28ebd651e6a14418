/*
 * Result of opening a local-network session: session id, the device's session public key and a
 * communication type byte. It can be built empty, from explicit values, or from a SessionReadable
 * whose id and key it takes over.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.core.java.inner.SessionReadable;

import org.jetbrains.annotations.NotNull;

/**
 * 开启局域网连接结果
 */
public class XLinkCoreOpenLocalSessionResult {
    /**
     * session id
     */
    private String mSessionId;
    private byte[] mDevSessionPubKey;

    /**
     * 链接类型
     */
    private byte commType;

    public XLinkCoreOpenLocalSessionResult(@NotNull SessionReadable sessionReadable) {
        // No constructor sets commType, so it stays 0 until setCommType is called.
        this(sessionReadable.getSessionId(), sessionReadable.getDevSessionPubKey());
    }

    public XLinkCoreOpenLocalSessionResult() {
    }

    public XLinkCoreOpenLocalSessionResult(@NotNull String sessionId, @NotNull byte[] devSessionPubKey) {
        this.mSessionId = sessionId;
        this.mDevSessionPubKey = devSessionPubKey;
    }

    /**
     * 获取链接类型
     */
    public byte getCommType() {
        return commType;
    }

    /**
     * 设置链接类型
     */
    public void setCommType(byte commType) {
        this.commType = commType;
    }

    /**
     * 获取session id
     */
    public String getSessionId() {
        return mSessionId;
    }

    /**
     * 设置session id
     */
    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    /**
     * 获取设备公钥
     */
    public byte[] getDevSessionPubKey() {
        // Returns the stored array itself, not a copy, so changes made by the caller alter this
        // result.
        return mDevSessionPubKey;
    }

    /**
     * 设置设备公钥
     */
    public void setDevSessionPubKey(byte[] devSessionPubKey) {
        mDevSessionPubKey = devSessionPubKey;
    }
}
