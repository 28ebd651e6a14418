package cn.aldevia.sdk.core.java;

import javax.net.SocketFactory;

/**
 * Supplies the socket factory of an ssl:// cloud connection.
 */
public interface SSLFactoryProviderable {
    SocketFactory getSSLFactory();
}
