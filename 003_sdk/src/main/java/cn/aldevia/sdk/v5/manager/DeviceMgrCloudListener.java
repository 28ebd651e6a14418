/*
 * Turns cloud connection states and server event notices into work for XLinkDeviceManager. A cloud
 * disconnect goes to every managed XLinkInnerDevice, and a reconnect refreshes the online state of
 * all devices. Event payloads are parsed first. Online and offline property changes, and
 * subscription add or remove notices, become a DeviceChangeInfo handed to handleDeviceChange. Info
 * and prop changes go straight to the registered device state listeners. Events that fail to parse
 * or carry another type are dropped.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.data.Filterable;
import cn.aldevia.sdk.common.data.TraversalAction;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.v5.listener.XLinkCloudListener;
import cn.aldevia.sdk.v5.listener.XLinkDeviceStateListener;
import cn.aldevia.sdk.v5.model.EventNotify;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.notify.EventNotifyHelper;

import org.jetbrains.annotations.NotNull;

class DeviceMgrCloudListener implements XLinkCloudListener {
    private static final String TAG = "DeviceMgrCloudListenerImpl";

    @Override
    public void onCloudStateChanged(CloudConnectionState state) {
        XLog.d(TAG, "onCloudStateChanged: " + state);
        switch (state) {
            case DISCONNECTED:
                // Only entries that are XLinkInnerDevice instances get onCloudDisconnected; other
                // XDevice values in the map are passed over.
                XLinkDeviceManager.getInstance().mDevices.traverseAllMap(new TraversalAction<String, XDevice>() {
                    @Override
                    public boolean doAction(@NotNull String key, XDevice value) {
                        if (XLinkInnerDevice.class.isInstance(value)) {
                            XLinkDeviceManager.getInstance().onCloudDisconnected((XLinkInnerDevice) value);
                        }
                        return false;
                    }
                });
                break;
            case CONNECTED:
                // refreshAllDeviceOnlineState gets a null argument here. States other than
                // DISCONNECTED and CONNECTED drop out of the switch with no action.
                XLinkDeviceManager.getInstance().refreshAllDeviceOnlineState(null);
                break;
        }
    }

    @Override
    public void onEventNotify(EventNotify eventNotify) {
        if (eventNotify.messageType == XLinkCoreEventNotify.MSG_TYPE_DEVICE_PROP_CHANGE) {//设备状态改变通知
            EventNotifyHelper.DevicePropChangeNotify notify = EventNotifyHelper.parseDevicePropChangeNotify(eventNotify.payload);
            if (notify != null) {
                // Online and offline changes take the same handleDeviceChange path as subscription
                // changes below. A property notice of any type other than these four is ignored.
                if (notify.type.equals("online") || notify.type.equals("offline")) {
                    final DeviceChangeInfo changeInfo = DeviceChangeInfo.fromPropChange(notify);
                    XLinkDeviceManager.getInstance().handleDeviceChange(changeInfo);
                } else if (notify.type.equals("info") || notify.type.equals("prop")) {
                    final XDevice.Event event = notify.type.equals("info") ? XDevice.Event.INFO : XDevice.Event.PROPERTY;
                    // Only the first device whose id equals the notice's device_id is used. If
                    // none matches, no listener is called.
                    final XDevice device = XLinkDeviceManager.getInstance().mDevices.filterFirstValueByValue(new Filterable<XDevice>() {
                        @Override
                        public boolean isMatch(XDevice value) {
                            return value.getDeviceId() == notify.device_id;
                        }
                    });
                    if (device != null) {
                        if (XLinkDeviceManager.getInstance().deviceStateListeners.size() != 0) {
                            for (XLinkDeviceStateListener listener : XLinkDeviceManager.getInstance().deviceStateListeners) {
                                listener.onDeviceChanged(device, event);
                            }
                        }
                    }
                }
            }
        } else if (eventNotify.messageType == XLinkCoreEventNotify.MSG_TYPE_SUBSCRIPTION_CHANGE) {//设备添加/删除通知
            EventNotifyHelper.SubscriptionChangeNotify changedNotify = EventNotifyHelper.parseSubscriptionChangeNotify(eventNotify.payload);
            if (changedNotify != null) {
                final DeviceChangeInfo changeInfo = DeviceChangeInfo.fromSubscriptionChange(changedNotify);
                XLog.d(TAG, null, "receive a subscription changed:", changedNotify);
                XLinkDeviceManager.getInstance().handleDeviceChange(changeInfo);
            }
        }
    }
}
