/*
 * Writes a list of data point values to one device through XLinkSendPolicyTask, which chooses
 * between the local and cloud set sub-tasks built here. Both sub-tasks receive the same list,
 * taken from the builder at construction. On success, this task's result is the XDevice from
 * getDevice(), not the core device the sub-task returns. onRetry stops retrying for six
 * set-failure codes and leaves other errors and successes to the base class.
 */
package cn.aldevia.sdk.v5.module.datapoint;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.cloud.XLinkCloudSetTask;
import cn.aldevia.sdk.core.java.local.XLinkLocalSetTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.XLinkSendPolicyTask;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 *  设置数据点信息Task
 */
public class XLinkSetDataPointTask extends XLinkSendPolicyTask<XDevice> {
    private static final String TAG = "XLinkSetDataPointTask";
    /**
     * Read from the builder once in the constructor, so a later setDataPoints call on the builder
     * does not reach this task; the list itself is shared, not copied.
     */
    private List<XLinkDataPoint> dataPoints;

    public XLinkSetDataPointTask(Builder builder) {
        super(builder);
        dataPoints = builder.dataPoints;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    protected Task createLocalTask(@NotNull XLinkCoreDevice device) {
        return XLinkLocalSetTask.newBuilder()
                .setDataPoints(dataPoints)
                .setCoreDevice(device)
                .setListener(new TaskListenerAdapter<XLinkCoreDevice>() {
                    @Override
                    public void onComplete(Task<XLinkCoreDevice> task, XLinkCoreDevice result) {
                        XLog.d(TAG, "do local set success");
                        // The sub-task's XLinkCoreDevice result is ignored, and the task reports
                        // the device it was built for.
                        setResult(getDevice());
                    }

                    @Override
                    public void onError(Task<XLinkCoreDevice> task, Throwable error) {
                        // Logs only the message, then forwards the error object unchanged.
                        XLog.d(TAG, "do local set fail:["+error.getMessage()+"]");
                        setError(error);
                    }

                }).build();
    }

    @Override
    protected Task createCloudTask(@NotNull XLinkCoreDevice device) {
        return XLinkCloudSetTask.newBuilder()
                .setDataPoints(dataPoints)
                .setCoreDevice(device)
                .setListener(new TaskListenerAdapter<XLinkCoreDevice>() {
                    @Override
                    public void onComplete(Task<XLinkCoreDevice> task, XLinkCoreDevice result) {
                        XLog.d(TAG, "do cloud set success");
                        // As on the local path, the cloud result is dropped in favour of
                        // getDevice().
                        setResult(getDevice());
                    }

                    @Override
                    public void onError(Task<XLinkCoreDevice> task, Throwable error) {
                        XLog.d(TAG, "do cloud set fail:["+error.getMessage()+"]");
                        setError(error);
                    }

                }).build();
    }

    @Override
    public boolean onRetry(Result<XDevice> result) {
        if (result.error != null) {
            // Wrapping turns any error into an XLinkCoreException so that its error code can be
            // read.
            XLinkCoreException e = XLinkErrorCodeHelper.wrapXLinkCoreException(result.error);
            int errorCode = e.getErrorCode();
            switch (errorCode) {
                case XLinkErrorCodes.SET_DATAPOINT_LOCAL_FAIL:
                case XLinkErrorCodes.SET_DATAPOINT_LOCAL_FAIL_UNAUTHORISED:
                case XLinkErrorCodes.SET_DATAPOINT_LOCAL_FAIL_DEVICE_FAULT:
                case XLinkErrorCodes.SET_DATAPOINT_LOCAL_FAIL_TYPE_ERROR:
                case XLinkErrorCodes.SET_DATAPOINT_CLOUD_FAIL:
                case XLinkErrorCodes.SET_DATAPOINT_CLOUD_FAIL_UNAUTHORISED:
                    // These four local and two cloud set failures return false instead of reaching
                    // the base retry decision.
                    return false;
            }
        }
        return super.onRetry(result);
    }
    
    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends XLinkSendPolicyTask.Builder<XLinkSetDataPointTask, Builder, XDevice> {
        private List<XLinkDataPoint> dataPoints;

        private Builder() {
            // Sets a total timeout of 10*1000, which is 10000.
            setTotalTimeout(10*1000);
        }

        /**
         * Stores the reference; no null or empty check happens here or in this class.
         */
        public Builder setDataPoints(List<XLinkDataPoint> dataPoints) {
            this.dataPoints = dataPoints;
            return this;
        }

        @Override
        public XLinkSetDataPointTask build() {
            return new XLinkSetDataPointTask(this);
        }
    }
}
