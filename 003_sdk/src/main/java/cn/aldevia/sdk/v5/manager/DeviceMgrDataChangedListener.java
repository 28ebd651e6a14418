/*
 * Copies changes in the device manager's device map into manager state. Each added entry, alone or
 * in a batch, triggers onDeviceAdded with its device tag. Each removed entry is deleted from
 * mDeviceStorage by tag, and removals are skipped when no storage is set.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.data.OnDataChangedListener;
import cn.aldevia.sdk.v5.model.XDevice;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

class DeviceMgrDataChangedListener implements OnDataChangedListener<String, XDevice> {
    private static final String TAG = "DeviceMgrDataChangedListenerImpl";

    private XLinkDeviceManager deviceManager;

    DeviceMgrDataChangedListener(@NotNull XLinkDeviceManager deviceManager) {
        this.deviceManager = deviceManager;
    }

    @Override
    public void onDataAdd(@NotNull String deviceTag, XDevice device) {
        deviceManager.onDeviceAdded(deviceTag);
    }

    /**
     * Replacing the device under an existing tag needs no action: neither onDeviceAdded nor a
     * storage removal runs.
     */
    @Override
    public void onDataChanged(@NotNull String deviceTag, XDevice device) {

    }

    @Override
    public void onDataRemove(@NotNull String deviceTag, XDevice device) {
        if (deviceManager.mDeviceStorage != null) {
            deviceManager.mDeviceStorage.removeDevice(deviceTag);
        }
    }

    @Override
    public void onDataBatchAdd(@NotNull Collection<Map.Entry<String, XDevice>> entrys) {
        XLog.d(TAG, "a batch data added once and method is called");

        // Each entry is handled like a single add: one onDeviceAdded call per tag, in the batch's
        // iteration order.
        for (Map.Entry<String, XDevice> entry : entrys) {
            deviceManager.onDeviceAdded(entry.getKey());
        }
    }

    @Override
    public void onDataBatchRemove(@NotNull Collection<Map.Entry<String, XDevice>> entrys) {
        XLog.d(TAG, "a batch data removed once and method is called");
        if (deviceManager.mDeviceStorage != null) {
            for (Map.Entry<String, XDevice> entry : entrys) {
                deviceManager.mDeviceStorage.removeDevice(entry.getKey());
            }
        }
    }
}
