/*
 * Holds the protocol layer's connection settings: server address and port, SSL and HTTP tunnel
 * switches, trust store details, and ping intervals and keep-alive times for local and cloud
 * links, each starting from its DEFAULT_ constant. getInstance hands out one lazily created shared
 * instance through the holder class, and defaultConfig returns that same object. A setter call
 * therefore changes what every reader sees; XLinkCloudConnectionTask, for one, reads
 * isEnableHTTPTunnel and getSSLFactoryProvider each time it builds login options.
 */
package cn.aldevia.sdk.v5.internal;

import cn.aldevia.sdk.core.java.SSLFactoryProviderable;

public class ProtocolConfig {

    public static final String DEFAULT_SERVER_ADDRESS = "mqtt.aldevia.cn";
    public static final int DEFAULT_SERVER_PORT = 1883;
    public static final int DEFAULT_SERVER_SSL_PORT = 1884;
    public static final int DEFAULT_LOCAL_PING_INTERVAL = 10000;
    public static final int DEFAULT_CLOUD_PING_INTERVAL = 10000;
    /**
     * Keep-alive values are shorts, so nothing above 32767 can be stored; no setter here checks
     * the range of any value.
     */
    public static final short DEFAULT_LOCAL_KEEP_ALIVE = 60;
    public static final short DEFAULT_CLOUD_KEEP_ALIVE = 60;
    public static final String DEFAULT_SSL_TRUST_STORE_FILE_NAME = "";
    public static final String DEFAULT_SSL_TRUST_STORE_PASSWORD = "";

    private boolean mEnableSSL = false;
    private boolean mEnableHTTPTunnel = false;
    private String mSSLTrustStoreFileName = DEFAULT_SSL_TRUST_STORE_FILE_NAME;
    private String mSSLTrustStorePassword = DEFAULT_SSL_TRUST_STORE_PASSWORD;

    private String mServerAddress = DEFAULT_SERVER_ADDRESS;
    /**
     * The port starts at DEFAULT_SERVER_PORT whatever mEnableSSL says, and setEnableSSL leaves the
     * port unchanged.
     */
    private int mServerPort = DEFAULT_SERVER_PORT;

    private int mLocalPingInterval = DEFAULT_LOCAL_PING_INTERVAL;
    private int mCloudPingInterval = DEFAULT_CLOUD_PING_INTERVAL;

    private short mLocalKeepAlive = DEFAULT_LOCAL_KEEP_ALIVE;
    private short mCloudKeepAlive = DEFAULT_CLOUD_KEEP_ALIVE;

    /**
     * Null until setSSLFactoryProvider is called; the cloud task copies whatever is here into its
     * login options.
     */
    private SSLFactoryProviderable mSSLProvider;

    public boolean isEnableSSL() {
        return mEnableSSL;
    }

    public void setEnableSSL(boolean enableSSL) {
        this.mEnableSSL = enableSSL;
    }

    public boolean isEnableHTTPTunnel() {
        return mEnableHTTPTunnel;
    }

    public void setSSLFactoryProvider(SSLFactoryProviderable sslProvider) {
        this.mSSLProvider = sslProvider;
    }

    public SSLFactoryProviderable getSSLFactoryProvider() {
        return this.mSSLProvider;
    }

    public void setEnableHTTPTunnel(boolean enableHTTPTunnel) {
        this.mEnableHTTPTunnel = enableHTTPTunnel;
    }

    public String getSSLTrustStoreFileName() {
        return mSSLTrustStoreFileName;
    }

    public void setSSLTrustStoreFileName(String SSLTrustStoreFileName) {
        this.mSSLTrustStoreFileName = SSLTrustStoreFileName;
    }

    public String getSSLTrustStorePassword() {
        return mSSLTrustStorePassword;
    }

    public void setSSLTrustStorePassword(String SSLTrustStorePassword) {
        this.mSSLTrustStorePassword = SSLTrustStorePassword;
    }

    public String getServerAddress() {
        return mServerAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.mServerAddress = serverAddress;
    }

    public int getServerPort() {
        return mServerPort;
    }

    public void setServerPort(int serverPort) {
        this.mServerPort = serverPort;
    }

    /**
     * 本地连接ping间隔，默认10000
     */
    public void setLocalPingInterval(int localPingInterval) {
        this.mLocalPingInterval = localPingInterval;
    }

    /**
     * 云端连接ping间隔，默认10000
     */
    public void setCloudPingInterval(int cloudPingInterval) {
        this.mCloudPingInterval = cloudPingInterval;
    }

    /**
     * 本地连接保活时长，默认60
     */
    public void setLocalKeepAlive(short localKeepAlive) {
        this.mLocalKeepAlive = localKeepAlive;
    }

    /**
     * 云端连接保活时长，默认60
     */
    public void setCloudKeepAlive(short cloudKeepAlive) {
        this.mCloudKeepAlive = cloudKeepAlive;
    }

    public int getLocalPingInterval() {
        return mLocalPingInterval;
    }

    public int getCloudPingInterval() {
        return mCloudPingInterval;
    }

    public short getLocalKeepAlive() {
        return mLocalKeepAlive;
    }

    public short getCloudKeepAlive() {
        return mCloudKeepAlive;
    }

    /**
     * Class initialization creates INSTANCE once, on the first getInstance call, with no explicit
     * locking.
     */
    private static class InstanceHolder {
        private static final ProtocolConfig INSTANCE = new ProtocolConfig();
    }

    public static ProtocolConfig getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Returns the shared instance, not a fresh object with default values, so earlier setter calls
     * show here too.
     */
    public static ProtocolConfig defaultConfig() {
        return getInstance();
    }
}
