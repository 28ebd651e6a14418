/*
 * Dispatches the device manager's handler messages by id to XLinkDeviceManager, which owns all the
 * shared state touched here: the pending-subscribe and pending-upload tag sets, the device store
 * and the state listeners. Messages mostly carry a device tag or a payload in their obj, and each
 * case looks the device up again so a device removed in the meantime is skipped. Every message,
 * known or not, is reported as handled by returning true.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XMessageable;
import cn.aldevia.sdk.common.handler.XMsgHandleAction;
import cn.aldevia.sdk.core.java.inner.PairingReadable;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.v5.base.XLinkEnvironmentNotifyHelper;
import cn.aldevia.sdk.v5.listener.XLinkDeviceStateListener;

import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

class DeviceManagerMessageHandler implements XMsgHandleAction {
    private static final String TAG = "DeviceMgrHandleActionImpl";

    @Override
    public boolean handleMessage(@NotNull XHandlerable handler, @NotNull XMessageable msg) {
        switch (msg.getMsgId()) {
            // The retry loop and clear() run under the set's own lock, so for code locking the
            // same set the whole batch is retried and emptied as one step; tags with no device are
            // dropped with the rest.
            case XLinkDeviceManager.MSG_RETRY_SUBSCRIBE: {
                synchronized (XLinkDeviceManager.getInstance().pendingSubscribeDeviceTags) {
                    for (String deviceTag : XLinkDeviceManager.getInstance().pendingSubscribeDeviceTags) {
                        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
                        if (innerDevice != null) {
                            XLinkDeviceManager.getInstance().retrySubscribeDevice(innerDevice);
                        }
                    }

                    XLinkDeviceManager.getInstance().pendingSubscribeDeviceTags.clear();
                }
                break;
            }
            case 102: {
                // The payload must be an Integer; anything else is dropped. That value is passed
                // to isWifiAvailable, whose answer chooses between the available and unavailable
                // handlers.
                if (msg.getObj() == null || !(msg.getObj() instanceof Integer)) break;
                int type = (Integer) msg.getObj();
                boolean wifiAvailableState = XLinkEnvironmentNotifyHelper.getInstance().isWifiAvailable(type);
                XLog.d(TAG, "wifiAvailableState : " + wifiAvailableState);
                if (wifiAvailableState) {
                    XLinkDeviceManager.getInstance().onWifiAvailable();
                } else {
                    XLinkDeviceManager.getInstance().onWifiUnavailable();
                }
                break;
            }
            case XLinkDeviceManager.MSG_REFRESH_ONLINE_STATE: {
                // Queued refresh messages are removed first so a burst of requests collapses into
                // this one run.
                handler.removeXMessages(XLinkDeviceManager.MSG_REFRESH_ONLINE_STATE);
                Object obj = msg.getObj();
                // A null payload refreshes every device over HTTP; a List whose elements are
                // subscribed-device entries is applied directly. Any other payload is ignored.
                if (obj == null) {
                    XLog.d(TAG, "refresh all devices' online-state by http");
                    XLinkDeviceManager.getInstance().refreshAllDevicesOnlineState();
                } else if (obj instanceof List && CommonUtil.getCollectionValueType(obj) == DeviceApi.SubscribeDevicesResponse.Device.class) {
                    //device online-state-changed and it's from subscribed-device

                    XLog.d(TAG, "device online state changed and from subscribed device list,needn't request subscribed device again");
                    XLinkDeviceManager.getInstance().refreshDevicesOnlineState((List<DeviceApi.SubscribeDevicesResponse.Device>) obj);
                }
                break;
            }
            case XLinkDeviceManager.MSG_REMOVE_DEVICE: {
                // The payload is the device tag to drop from the device store.
                String deviceTag = (String) msg.getObj();
                XLinkDeviceManager.getInstance().mDevices.removeByKey(deviceTag);
                break;
            }
            case XLinkDeviceManager.MSG_UPLOAD_PAIRING_INFO: {
                XLog.d(TAG, "try uploading pairing info on background");
                synchronized (XLinkDeviceManager.getInstance().pendingPairingUploadDeviceTags) {
                    // An explicit iterator is used so tags whose device is gone can be removed
                    // while walking the set.
                    Iterator<String> i = XLinkDeviceManager.getInstance().pendingPairingUploadDeviceTags.iterator();
                    while (i.hasNext()) {
                        String deviceTag = i.next();
                        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
                        if (innerDevice == null) {
                            i.remove();
                            continue;
                        }
                        int deviceId = innerDevice.getDeviceId();
                        int uid = XLinkUserManager.getInstance().getUid();
                        PairingReadable pairingReadable
                                = XLinkCoreDeviceManager.getInstance().findPairing(innerDevice.getMacAddress());
                        // The upload is sent only when a pairing exists for the device's MAC
                        // address and both the device id and the user id are positive; otherwise
                        // the tag stays pending for a later message. Tags are not removed here:
                        // PairingInfoUploadCallback removes one on HTTP success.
                        if (pairingReadable != null && deviceId > 0 && uid > 0) {
                            XLinkHttpProxy.getInstance().setDeviceSubscribedInfo(uid, deviceId, pairingReadable)
                                    .enqueue(new PairingInfoUploadCallback(deviceTag));
                        }
                    }
                }
                break;
            }
            case XLinkDeviceManager.MSG_NOTIFY_DEVICE_CHANGED: {
                Object obj = msg.getObj();
                // isInstance also rejects a null payload. Listeners are called only if any are
                // registered and the change's tag still maps to a device, each receiving the event
                // from getEvent.
                if (DeviceChangeInfo.class.isInstance(obj)) {
                    if (XLinkDeviceManager.getInstance().deviceStateListeners.size() != 0) {
                        XLog.d(TAG, null, "notify device subscribed state changed:", obj);
                        DeviceChangeInfo changeInfo = (DeviceChangeInfo) obj;
                        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(changeInfo.deviceTag);
                        if (innerDevice != null) {
                            for (XLinkDeviceStateListener listener : XLinkDeviceManager.getInstance().deviceStateListeners) {
                                listener.onDeviceChanged(innerDevice, changeInfo.getEvent());
                            }
                        }
                    }
                }
                break;
            }
            case XLinkDeviceManager.MSG_CONNECT_LOCAL: {
                // Connect, disconnect and connection-check messages each carry a device tag;
                // connect and disconnect skip tags with no registered device, while the check
                // passes the tag straight to the manager.
                String deviceTag = (String) msg.getObj();
                XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
                if (innerDevice != null) {
                    XLinkDeviceManager.getInstance().tryConnectLocalDevice(innerDevice);
                }
                break;
            }
            case XLinkDeviceManager.MSG_DISCONNECT_LOCAL: {
                String deviceTag = (String) msg.getObj();
                XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
                if (innerDevice != null) {
                    XLinkDeviceManager.getInstance().tryRemoveLocalSession(innerDevice);
                }
                break;
            }
            case XLinkDeviceManager.MSG_CHECK_LOCAL_CONNECTION: {
                String deviceTag = (String) msg.getObj();
                XLinkDeviceManager.getInstance().checkLocalConnection(deviceTag);
                break;
            }
        }
        return true;
    }
}
