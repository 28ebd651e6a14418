/*
 * Stores the connection settings of an MQTT client: host, client id, username, password and
 * keep-alive. It also holds an instance id, a client type, the associated XLinkCoreApp and a
 * released flag. Nothing here validates the values or opens a connection; they are only stored and
 * returned.
 */
package cn.aldevia.sdk.core.model;

/**
 * 客户端、设备信息
 */
public class XLinkCoreXLinkMQTTClient {

    /**
     * Values for mType. A new object has mType 0, which reads as CLIENT_TYPE_APP until setType
     * changes it.
     */
    public static final int CLIENT_TYPE_APP = 0;

    public static final int CLIENT_TYPE_DEVICE = 1;

    public static final int CLIENT_TYPE_MQTT = 2;

    /**
     * 实例 id
     */
    private int mInstanceId;

    /**
     * mqtt host
     */
    private String mHostUrl;

    /**
     * mqtt 客户端 id
     */
    private String mClientId;

    /**
     * mqtt 用户名
     */
    private String mUsername;

    /**
     * mqtt 密码
     */
    private String mPassword;

    /**
     * mqtt 心跳间隔
     */
    private short mKeepAlive;

    /**
     * 客户端类型（见常量）
     */
    private int mType;

    /**
     * 客户端对应的 app 信息
     */
    private XLinkCoreApp mApp;

    /**
     * 客户端是否已释放
     */
    private boolean mDealloced;

    public int getInstanceId() {
        return mInstanceId;
    }

    public void setInstanceId(int id) {
        this.mInstanceId = id;
    }

    public String getHostUrl() {
        return mHostUrl;
    }

    public void setHostUrl(String url) {
        this.mHostUrl = url;
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String id) {
        this.mClientId = id;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String user) {
        this.mUsername = user;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    /**
     * Held as a short, so the largest interval this class can hold is 32767.
     */
    public short getKeepAlive() {
        return mKeepAlive;
    }

    public void setKeepAlive(short keepAlive) {
        this.mKeepAlive = keepAlive;
    }

    public int getType() {
        return mType;
    }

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
     * Only records the flag. Nothing in this class checks it, so the getters still return the
     * stored values after it is set.
     */
    public void setDealloced(boolean isDealloced) {
        this.mDealloced = isDealloced;
    }
}
