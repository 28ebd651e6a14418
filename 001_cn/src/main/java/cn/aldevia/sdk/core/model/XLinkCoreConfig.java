/*
 * Mutable core settings: log level, event listener and SSL factory provider; the provider can be
 * set here but is not read back through this class.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.core.XLinkCoreListener;
import cn.aldevia.sdk.core.java.SSLFactoryProviderable;

public class XLinkCoreConfig {

    private int mLogLevel;
    private XLinkCoreListener mCallback;
    private SSLFactoryProviderable mSSLProvider;

    public int getLogLevel() {
        return mLogLevel;
    }

    public void setLogLevel(int logLevel) {
        this.mLogLevel = logLevel;
    }

    public XLinkCoreListener getCallback() {
        return mCallback;
    }

    public void setCallback(XLinkCoreListener mCallback) {
        this.mCallback = mCallback;
    }

    public void setSSLFactoryProvider(SSLFactoryProviderable sslFactory) {
        this.mSSLProvider = sslFactory;
    }

}
