/*
 * Forwards data point updates that arrive over a local session to XLinkLocalDataDispatcher for the
 * device with the given tag. Updates are dropped when the tag matches no device or that device is
 * no longer locally connected; the session id is not used.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalDataPointListener implements cn.aldevia.sdk.core.java.mqtt.LocalDataPointListener {
    private static final String TAG = "LocalEventListenerImpl";

    @Override
    public void onDataPointUpdateLocal(@NotNull String sessionId, @Nullable String deviceTag, Collection<XLinkDataPoint> dps) {
        XLinkInnerDevice innerDevice = XLinkDeviceManager.getInstance().getInnerDevice(deviceTag);
        //filter local updates if already lose local connection
        if (innerDevice != null && innerDevice.isLocalConnected()) {
            XLog.d(TAG, "device local dps update:" + deviceTag);
            XLinkLocalDataDispatcher.getInstance().handleSyncFromLocal(innerDevice.getDeviceHolder(), dps);
        }
    }
}
