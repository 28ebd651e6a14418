package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.data.AbsManager;

/**
 * Maps a device tag to the address of its local MQTT-SN client.
 */
final class DeviceMapClientManager extends AbsManager<String, String> {

    private static final class Holder {
        private static final DeviceMapClientManager instance = new DeviceMapClientManager();
    }

    public static DeviceMapClientManager getInstance() {
        return Holder.instance;
    }

    private DeviceMapClientManager() {
    }
}
