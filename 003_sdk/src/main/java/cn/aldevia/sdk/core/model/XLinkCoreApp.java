/*
 * Mutable holder for one integer app id, zero until set.
 */
package cn.aldevia.sdk.core.model;

public class XLinkCoreApp {
    private int mAppId;

    public int getAppId() {
        return mAppId;
    }

    public void setAppId(int mAppId) {
        this.mAppId = mAppId;
    }
}
