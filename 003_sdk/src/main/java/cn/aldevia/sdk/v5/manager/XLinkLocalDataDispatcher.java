/*
 * Passes data points synced over the local channel to the data point manager, tagged as local and
 * skipping a null device or an empty batch.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.v5.model.XDevice;

import java.util.Collection;

public enum XLinkLocalDataDispatcher {
    INSTANCE;

    private static final String TAG = "XLinkLocalDataDispatcher";

    public static XLinkLocalDataDispatcher getInstance() {
        return INSTANCE;
    }

    public void handleSyncFromLocal(XDevice dev, Collection<XLinkDataPoint> datapoints) {
        if (dev == null || datapoints.size() == 0) {
            return;
        }
        // FROM_LOCAL comes back to observers as the fromSource of their callback.
        XLinkDataPointManager.getInstance().updateDataPoints(dev, CoreConstant.FROM_LOCAL, datapoints);
    }

}
