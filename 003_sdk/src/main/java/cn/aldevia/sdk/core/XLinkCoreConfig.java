/*
 * Holds one process-wide set of MQTT and session settings in a lazily built singleton. Each fluent
 * setter stores one value and returns the same instance, so calls can be chained, and the getters
 * read the values back. Fields start with the defaults declared below, and nothing checks the
 * values that are set. Two helpers derive strings from the settings: buildAppTag makes a tag from
 * resourceId, and the static buildServerUrl makes a URL from a flag, a host and a port.
 */
package cn.aldevia.sdk.core;

import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.java.SSLFactoryProviderable;

public class XLinkCoreConfig {


    public static String buildServerUrl(boolean sslEnabled, String host, int port) {
        return sslEnabled ? "ssl://" + host + ":" + port : "tcp://" + host + ":" + port;
    }

    /**
     * Holder is loaded only on the first call, and JVM class initialization builds the one
     * instance exactly once even if threads race here.
     */
    public static XLinkCoreConfig getInstance() {
        return Holder.instance;
    }

    /**
     * This setter and the ones below each write one field on the shared instance, so a change
     * applies to the single object that getInstance() hands to all callers.
     */
    public XLinkCoreConfig setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
        return this;
    }

    public XLinkCoreConfig setCleanSession(boolean cleanSession) {
        this.cleanSession = cleanSession;
        return this;
    }

    public XLinkCoreConfig setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
        return this;
    }

    public XLinkCoreConfig setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
        return this;
    }

    public XLinkCoreConfig setLocalEnabled(boolean localEnabled) {
        this.localEnabled = localEnabled;
        return this;
    }

    public XLinkCoreConfig setSslFactoryProvider(SSLFactoryProviderable providerable) {
        this.sslFactoryProvider = providerable;
        return this;
    }

    public XLinkCoreConfig setHost(String host) {
        this.host = host;
        return this;
    }

    public XLinkCoreConfig setPort(int port) {
        this.port = port;
        return this;
    }

    public XLinkCoreConfig setLocalConnectTimeout(int localConnectTimeout) {
        this.localConnectTimeout = localConnectTimeout;
        return this;
    }

    public XLinkCoreConfig setCloudConnectTimeout(int cloudConnectTimeout) {
        this.cloudConnectTimeout = cloudConnectTimeout;
        return this;
    }

    public XLinkCoreConfig setLocalRequestTimeout(int localRequestTimeout) {
        this.localRequestTimeout = localRequestTimeout;
        return this;
    }

    public XLinkCoreConfig setCloudRequestTimeout(int cloudRequestTimeout) {
        this.cloudRequestTimeout = cloudRequestTimeout;
        return this;
    }

    /**
     * Keep-alive values are shorts, so an int argument needs a cast and values must stay within
     * -32768..32767.
     */
    public XLinkCoreConfig setLocalKeepAlive(short localKeepAlive) {
        this.localKeepAlive = localKeepAlive;
        return this;
    }

    public XLinkCoreConfig setCloudKeepAlive(short cloudKeepAlive) {
        this.cloudKeepAlive = cloudKeepAlive;
        return this;
    }

    public XLinkCoreConfig setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
        return this;
    }

    public XLinkCoreConfig setAppType(int appType) {
        this.appType = appType;
        return this;
    }

    public XLinkCoreConfig setResourceId(String resourceId) {
        this.resourceId = resourceId;
        return this;
    }

    public XLinkCoreConfig setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public XLinkCoreConfig setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
        return this;
    }

    public XLinkCoreConfig setUsername(String username) {
        this.username = username;
        return this;
    }

    public XLinkCoreConfig setPassword(String password) {
        this.password = password;
        return this;
    }

    public XLinkCoreConfig setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
        return this;
    }


    /**
     * Initialization-on-demand holder: its static field is created when this class is first
     * touched, and only getInstance touches it.
     */
    private static final class Holder {
        private static final XLinkCoreConfig instance = new XLinkCoreConfig();
    }

    /**
     * The base of the builders that CoreConfigContact.ConfigSetter describes.
     */
    public abstract static class BaseCoreBuilder {
    }


    /**
     * The flags default to false, except localEnabled, which defaults to true.
     */
    private boolean cleanSession = false;
    private boolean sslEnabled = false;
    private boolean autoConnect = false;
    private boolean debugMode = false;
    /**
     * resourceId, serverAddress, clientId and clientSecret start as null, and appType starts as 0,
     * until a setter is called.
     */
    private String resourceId;
    private String serverAddress;
    private int appType;
    private String clientId;
    private String clientSecret;
    private boolean localEnabled = true;
    private boolean logEnabled = false;

    /**
     * Credentials start as empty strings rather than null, so getUsername and getPassword return
     * non-null values until a setter stores null.
     */
    private String username = "";
    private String password = "";
    private String host = "mqtt.aldevia.cn";
    private int port = 1884;

    /**
     * Both connect timeouts default to 10000, and the keep-alive and request-timeout defaults come
     * from CoreConstant.
     */
    private int localConnectTimeout = 10000;
    private int cloudConnectTimeout = 10000;
    private short localKeepAlive = CoreConstant.DEFAULT_LOCAL_KEEP_ALIVE;
    private short cloudKeepAlive = CoreConstant.DEFAULT_CLOUD_KEEP_ALIVE;
    private int localRequestTimeout = CoreConstant.DEFAULT_LOCAL_TASK_TIMEOUT_NORMAL;
    private int cloudRequestTimeout = CoreConstant.DEFAULT_CLOUD_TASK_TIMEOUT_NORMAL;
    /**
     * Stays null until setSslFactoryProvider is called, and getSslFactoryProvider returns whatever
     * is stored.
     */
    private SSLFactoryProviderable sslFactoryProvider;



    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public boolean isCleanSession() {
        return cleanSession;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    public boolean isLocalEnabled() {
        return localEnabled;
    }

    public SSLFactoryProviderable getSslFactoryProvider() {
        return sslFactoryProvider;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getLocalConnectTimeout() {
        return localConnectTimeout;
    }

    public int getCloudConnectTimeout() {
        return cloudConnectTimeout;
    }

    public int getLocalRequestTimeout() {
        return localRequestTimeout;
    }

    public int getCloudRequestTimeout() {
        return cloudRequestTimeout;
    }

    public short getLocalKeepAlive() {
        return localKeepAlive;
    }

    public short getCloudKeepAlive() {
        return cloudKeepAlive;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public int getAppType() {
        return appType;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * 将配置数据打包为MQTT AppTag
     *
     * @return AppTag
     */
    public String buildAppTag() {
        // A resourceId of "r1" gives "X:APP;A:4;V:3;RES:r1;", while a null or empty resourceId
        // gives the bare "X:APP;A:4;V:3;", so the RES part appears only when there is an id to put
        // in it.
        String appTag = null;
        if (resourceId != null && resourceId.length() > 0) {
            appTag = String.format("X:APP;A:4;V:3;RES:%1$s;", resourceId);
        } else {
            appTag = "X:APP;A:4;V:3;";
        }
        return appTag;
    }

    public String getServerUrl() {
        return buildServerUrl(isLocalEnabled(), getHost(), getPort());
    }

}
