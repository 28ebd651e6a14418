/*
 * Mutable options for a cloud login: user id, auth string, auth resource, an optional SSL factory
 * provider and an HTTP-tunnel switch. Setters do no checks. Until set, the strings and the
 * provider are null, the user id is 0 and the tunnel switch is false.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.core.java.SSLFactoryProviderable;

public class XLinkCoreCloudLoginOpt {
    private String mAuthResource;

    private int mUserId;
    private String mAuth;
    /**
     * Explicitly off, so callers must opt in to tunnelling through setEnableHTTPTunnel.
     */
    private boolean mEnableHTTPTunnel = false;
    private SSLFactoryProviderable mSSLFactoryProvider;

    public String getAuthResource() {
        return mAuthResource;
    }

    public void setAuthResource(String authResource) {
        mAuthResource = authResource;
    }

    public int getUserId() {
        return mUserId;
    }

    public void setUserId(int userId) {
        mUserId = userId;
    }

    public String getAuth() {
        return mAuth;
    }

    public void setAuth(String auth) {
        mAuth = auth;
    }

    public void setSSLFactoryProvider(SSLFactoryProviderable sslFactoryProvider) {
        mSSLFactoryProvider = sslFactoryProvider;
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
