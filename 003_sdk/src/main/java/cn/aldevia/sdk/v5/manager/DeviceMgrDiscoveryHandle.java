/*
 * Handles devices that local discovery reports after the product filter and decides whether to
 * open a local connection to each. The device tag is built from the reported MAC and product id,
 * and XLinkDeviceManager decides through shouldConnectDevice. When it says yes, XLinkAdvertiser is
 * asked to connect using the reported IP, MAC and product id. The reported port is only logged.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.advertiser.ProductFilterHandler;
import cn.aldevia.sdk.core.advertiser.XLinkAdvertiser;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.packet.tlv.TlvDeviceNotify;

import org.jetbrains.annotations.NotNull;

class DeviceMgrDiscoveryHandle extends ProductFilterHandler {
    private static final String TAG = "DeviceMgrDiscoveryHandleImpl";

    DeviceMgrDiscoveryHandle() {
        super(null, null);
    }


    @Override
    protected boolean onDeviceMatched(@NotNull String mac, @NotNull String pid, @NotNull String ip, int port, @NotNull TlvDeviceNotify notify) {
        String deviceTag = CoreDeviceHelper.generateDeviceTag(mac, pid);
        if (XLinkDeviceManager.getInstance().shouldConnectDevice(deviceTag)) {
            XLog.d(TAG, null, deviceTag, " with ip/port= ", ip, ":", port, " need to connect and try connect");
            //该设备需要连接时，尝试连接
            XLinkAdvertiser.getInstance().requestConnectDevice(ip, mac, pid);
        }
        return true;
    }
}
