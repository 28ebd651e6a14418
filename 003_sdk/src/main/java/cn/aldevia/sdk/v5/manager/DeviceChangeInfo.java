/*
 * Carries one device change, either an online/offline property change or a subscription change,
 * from its source to the state listeners. Instances come only from the three static factories:
 * fromDevice copies id and tag from a registered device, while the two notification factories fill
 * only the id and the fields their own type uses. mergeFrom lets a later subscription change
 * overwrite an earlier entry, and getEvent turns a missing event into UNSUBSCRIBE.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.JsonBuilder;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.notify.EventNotifyHelper;

import org.jetbrains.annotations.NotNull;

class DeviceChangeInfo {
    static final int TYPE_PROP_CHANGE = 1;
    static final int TYPE_SUBSCRIPTION = 2;

    String deviceTag;
    int deviceId;
    int type;
    boolean online;
    XDevice.Event event;

    @NotNull
    static DeviceChangeInfo fromDevice(@NotNull XLinkInnerDevice device, int type) {
        DeviceChangeInfo changeInfo = new DeviceChangeInfo();
        changeInfo.deviceId = device.getDeviceId();
        changeInfo.deviceTag = device.getDeviceTag();
        changeInfo.type = type;
        return changeInfo;
    }

    @NotNull
    static DeviceChangeInfo fromPropChange(@NotNull EventNotifyHelper.DevicePropChangeNotify change) {
        DeviceChangeInfo changeInfo = new DeviceChangeInfo();
        changeInfo.deviceId = change.device_id;
        changeInfo.type = TYPE_PROP_CHANGE;
        // A type other than "online" or "offline" leaves online at its default false.
        if ("online".equals(change.type)) {
            changeInfo.online = true;
        } else if ("offline".equals(change.type)) {
            changeInfo.online = false;
        }
        return changeInfo;
    }

    @NotNull
    static DeviceChangeInfo fromSubscriptionChange(@NotNull EventNotifyHelper.SubscriptionChangeNotify change) {
        DeviceChangeInfo changeInfo = new DeviceChangeInfo();
        changeInfo.deviceId = change.device_id;
        changeInfo.type = TYPE_SUBSCRIPTION;
        // Only sub values 1 and 0 set an event; any other value leaves it null, which getEvent
        // then reports as UNSUBSCRIBE and isSubscribed as false.
        if (1 == change.sub) {
            changeInfo.event = XDevice.Event.SUBSCRIBE;
        } else if (0 == change.sub) {
            changeInfo.event = XDevice.Event.UNSUBSCRIBE;
        }
        return changeInfo;
    }

    private DeviceChangeInfo() {
    }

    @NotNull
    XDevice.Event getEvent() {
        return event == null ? XDevice.Event.UNSUBSCRIBE : event;
    }

    boolean isDeviceIdValid() {
        // Zero or negative ids, including an int that was never set, count as invalid.
        return deviceId > 0;
    }

    boolean isSubscribed() {
        return event == XDevice.Event.SUBSCRIBE;
    }

    void mergeFrom(@NotNull DeviceChangeInfo srcChangeInfo) {
        if (srcChangeInfo.type != TYPE_SUBSCRIPTION) return; //only subscription changed event supported

        // All five fields are taken from the source, so null or default values there overwrite
        // this entry's values.
        type = TYPE_SUBSCRIPTION;
        event = srcChangeInfo.event;
        online = srcChangeInfo.online;
        deviceId = srcChangeInfo.deviceId;
        deviceTag = srcChangeInfo.deviceTag;
    }

    @Override
    public String toString() {
        return new JsonBuilder()
                .put("deviceId", deviceId)
                .put("deviceTag", deviceTag)
                .put("type", type)
                .put("state", event)
                .put("isOnline", online)
                .toString();
    }
}
