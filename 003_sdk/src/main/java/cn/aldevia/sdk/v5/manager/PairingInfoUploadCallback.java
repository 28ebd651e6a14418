/*
 * Reports the HTTP upload of one device's pairing info back to XLinkDeviceManager. Success removes
 * the tag from the pending upload set; an error leaves it there and schedules one
 * MSG_UPLOAD_PAIRING_INFO message, whose handler retries every pending tag.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.restful.api.app.DeviceApi;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.handler.XHandlerable;
import cn.aldevia.sdk.common.handler.XLinkHandlerHelper;
import cn.aldevia.sdk.common.handler.XMessageable;
import cn.aldevia.sdk.common.http.SimpleHttpCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PairingInfoUploadCallback extends SimpleHttpCallback<DeviceApi.DeviceInfo> {
    private static final String TAG = "DeviceMgrPairingInfoUploadCallback";
    String deviceTag;

    PairingInfoUploadCallback(@NotNull String deviceTag) {
        this.deviceTag = deviceTag;
    }

    @Override
    public void onHttpSuccess(@Nullable DeviceApi.DeviceInfo response) {
        XLog.d(TAG, null, deviceTag, " upload pairing info successfully and remove");
        XLinkDeviceManager.getInstance().removePendingPairingUpload(deviceTag);
    }

    @Override
    public void onError(int statusCode, Throwable e) {
        XLog.d(TAG, null, deviceTag, " upload pairing info fail and try later");
        //retry uploading pairing info after 10s
        XHandlerable handler = XLinkDeviceManager.getInstance().messageHandler;
        // With a null handler no retry is scheduled; the tag stays pending until another upload
        // message runs.
        if (handler != null) {
            // The hasXMessage check keeps several failing uploads from queuing duplicate retries,
            // since one message covers all pending tags.
            if (!handler.hasXMessage(XLinkDeviceManager.MSG_UPLOAD_PAIRING_INFO)) {
                XMessageable msg = XLinkHandlerHelper.getInstance().getMessageable(XLinkDeviceManager.MSG_UPLOAD_PAIRING_INFO);
                XLinkDeviceManager.getInstance().messageHandler.sendXMessageDelayed(msg, 10000);
            }
        }
    }
}
