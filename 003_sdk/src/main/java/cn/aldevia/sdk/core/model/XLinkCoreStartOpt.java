/*
 * Plain bean of connection options, filled through setters and read back through getters, with no
 * check on any value.
 */
package cn.aldevia.sdk.core.model;

/**
 * What the core needs to build its cloud MQTT client.
 */
public class XLinkCoreStartOpt {
    private String authorResource;
    /**
     * Defaults to false, so SSL stays off until setEnableSSL(true) is called.
     */
    private boolean enableSSL;
    private String host;
    /**
     * Stays 0 until setPort is called; no range is enforced.
     */
    private int port;
    private String username;
    private String password;

    public void setAuthorResource(String authorResource) {
        this.authorResource = authorResource;
    }

    public boolean isEnableSSL() {
        return enableSSL;
    }

    public void setEnableSSL(boolean enableSSL) {
        this.enableSSL = enableSSL;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
