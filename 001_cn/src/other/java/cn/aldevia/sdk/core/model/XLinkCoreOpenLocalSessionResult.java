/*
 * Holds the outcome of opening a local session: the session id, the device's exchange public key
 * and a communication-type byte.
 */
package cn.aldevia.sdk.core.model;

public class XLinkCoreOpenLocalSessionResult {

    private String mSessionId;

    /**
     * 设备端交换公钥
     */
    private byte[] mDevSessionPubKey;
    /**
     * 通信方式
     */
    private byte commType;

    /**
     * Leaves every field null or 0 until the setters run. The one-argument form sets only the
     * session id.
     */
    public XLinkCoreOpenLocalSessionResult() {
    }

    public XLinkCoreOpenLocalSessionResult(String sessionId) {
        this.mSessionId = sessionId;
    }

    public byte getCommType() {
        return commType;
    }

    public void setCommType(byte commType) {
        this.commType = commType;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        this.mSessionId = sessionId;
    }

    public byte[] getDevSessionPubKey() {
        return mDevSessionPubKey;
    }

    public void setDevSessionPubKey(byte[] key) {
        this.mDevSessionPubKey = key;
    }
}
