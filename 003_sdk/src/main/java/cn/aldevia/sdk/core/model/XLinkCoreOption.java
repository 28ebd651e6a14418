/*
 * Holds the XLinkCoreCallback given through setCallback; it stays null until that setter is
 * called.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.core.XLinkCoreCallback;

public class XLinkCoreOption {
    private XLinkCoreCallback mCallback;

    public XLinkCoreCallback getCallback() {
        return mCallback;
    }

    public void setCallback(XLinkCoreCallback callback) {
        this.mCallback = callback;
    }
}
