/*
 * Process-wide singleton map from device tag to XLinkCoreDevice, built on AbsManager. The holder
 * class creates it on first getInstance, and XLinkCoreDeviceManager reads and writes it.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.data.AbsManager;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;

/**
 * Local device management.
 */
final class XLinkInnerLocalDeviceManager extends AbsManager<String, XLinkCoreDevice> {
    private static final class Holder {
        private static final XLinkInnerLocalDeviceManager instance = new XLinkInnerLocalDeviceManager();
    }

    public static XLinkInnerLocalDeviceManager getInstance() {
        return Holder.instance;
    }

    private XLinkInnerLocalDeviceManager() {
        super();
    }
}
