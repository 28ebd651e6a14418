/*
 * Deprecated mutable set of MQTT client settings: instance id, host URL, client id, credentials,
 * keep-alive, a client type given by the CLIENT_TYPE_* constants, an owning XLinkCoreApp, and a
 * dealloced flag. Every field is read and written only through plain accessors. Nothing here
 * validates values, connects or frees anything.
 */
package cn.aldevia.sdk.core.model;

@Deprecated
public class XLinkCoreXLinkMQTTClient {
    public static final int CLIENT_TYPE_APP = 0;
    public static final int CLIENT_TYPE_DEVICE = 1;
    public static final int CLIENT_TYPE_MQTT = 2;

    private int mInstanceId; //instance id
    private String mHostUrl; //host url
    private String mClientId;
    private String mUsername;
    private String mPassword;
    /**
     * Keep-alive is a short, like ProtocolConstant.MQTT_DEFAULT_KEEP_ALIVE (60), so values above
     * 32767 cannot be held.
     */
    private short mKeepAlive;
    private int mType; //0 for APP client、 1 for Device client 2 for mqtt
    private XLinkCoreApp mApp;
    private boolean mDealloced;

    public int getInstanceId() {
        return mInstanceId;
    }

    public void setInstanceId(int instanceId) {
        this.mInstanceId = instanceId;
    }

    public String getHostUrl() {
        return mHostUrl;
    }

    public void setHostUrl(String mHostUrl) {
        this.mHostUrl = mHostUrl;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        this.mClientId = clientId;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        this.mUsername = username;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public short getKeepAlive() {
        return mKeepAlive;
    }

    public void setKeepAlive(short keepAlive) {
        this.mKeepAlive = keepAlive;
    }

    public int getType() {
        return mType;
    }

    /**
     * Any int is accepted; 0, 1 and 2 are the only values the CLIENT_TYPE_* constants name.
     */
    public void setType(int type) {
        this.mType = type;
    }

    public XLinkCoreApp getApp() {
        return mApp;
    }

    public void setApp(XLinkCoreApp app) {
        this.mApp = app;
    }

    public boolean isDealloced() {
        return mDealloced;
    }

    /**
     * The flag only records state: setting it true releases nothing, and the other setters keep
     * working.
     */
    public void setDealloced(boolean dealloc) {
        this.mDealloced = dealloc;
    }
}
