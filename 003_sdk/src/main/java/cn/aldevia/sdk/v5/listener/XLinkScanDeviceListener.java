package cn.aldevia.sdk.v5.listener;

import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.v5.model.XDevice;

/**
 * Listener of a scan task: each device found, besides the task's own events.
 */
public interface XLinkScanDeviceListener extends TaskListener<Void> {
    void handleScanResult(XDevice device);
}
