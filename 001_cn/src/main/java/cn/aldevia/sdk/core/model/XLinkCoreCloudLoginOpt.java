/*
 * Mutable set of options for a cloud login: credentials, the user id, the HTTP tunnel switch and
 * an SSL factory provider. It only stores what the setters are given and checks nothing.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.core.java.SSLFactoryProviderable;

public class XLinkCoreCloudLoginOpt {

    /**
     * Stays 0 until setUserId is called.
     */
    private int mUserId;
    private String mAuth;
    private String mToken;
    private String mAuthResource;

    /**
     * The tunnel is off unless setEnableHTTPTunnel(true) is called.
     */
    private boolean mEnableHTTPTunnel = false;
    /**
     * Stays null until a provider is set.
     */
    private SSLFactoryProviderable mSSLFactoryProvider;

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public String getAuth() {
        return mAuth;
    }

    public void setAuth(String auth) {
        this.mAuth = auth;
    }

    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        this.mToken = token;
    }

    public String getAuthResource() {
        return mAuthResource;
    }

    public void setAuthResource(String authResource) {
        this.mAuthResource = authResource;
    }

    public void setSSLFactoryProvider(SSLFactoryProviderable sslFactory) {
        this.mSSLFactoryProvider = sslFactory;
    }

    public SSLFactoryProviderable getSSLFactoryProvider() {
        return mSSLFactoryProvider;
    }

    public boolean isEnableHTTPTunnel() {
        return mEnableHTTPTunnel;
    }

    public void setEnableHTTPTunnel(boolean enableHTTPTunnel) {
        this.mEnableHTTPTunnel = enableHTTPTunnel;
    }
}
