package cn.aldevia.sdk.v5.util;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.restful.api.app.HomeApi;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;
import cn.aldevia.sdk.v5.model.XDevice;

import org.jetbrains.annotations.Nullable;

/**
 * Builds XDevices from the cloud's device lists, and finds the device manager's copy of a device.
 */
public class DeviceHelper {

    /**
     * The device manager's device with the same tag, else the device given.
     */
    public static XDevice getDeviceIfExistInDeviceMgr(XDevice device) {
        if (device == null) {
            return null;
        }
        XDevice managed = XLinkDeviceManager.getInstance().getDevice(device.getDeviceTag());
        return managed != null ? managed : device;
    }

    /**
     * Null when the mac or product id is missing: such a device has no tag.
     */
    @Nullable
    public static XDevice parseSubscribeDevice(DeviceApi.SubscribeDevicesResponse.Device device) {
        return newDevice(device.id, device.mac, device.productId);
    }

    @Nullable
    public static XDevice parseHomeDevice(HomeApi.HomeDevicesResponse.Device device) {
        return newDevice(device.id, device.mac, device.productId);
    }

    @Nullable
    private static XDevice newDevice(int deviceId, String mac, String productId) {
        if (StringUtil.isEmpty(mac) || StringUtil.isEmpty(productId)) {
            return null;
        }
        XDevice xDevice = new XDevice();
        xDevice.setDeviceId(deviceId);
        xDevice.setMacAddress(mac);
        xDevice.setProductId(productId);
        return xDevice;
    }
}
