/*
 * Waits for the core SDK to report a local connection to the device, then merges the core device's
 * data into the XDevice and returns it as the result. onStart registers a connection listener and
 * starts advertising; onStop removes the listener, stops advertising and shuts down the executor.
 * Each execute first scans the connected devices and passes any match into the same listener. If
 * there is no match, it schedules advertising, at most once per run. onRetry stops retrying once a
 * result exists.
 */
package cn.aldevia.sdk.v5.module.connection;

import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.model.XDevice;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class XLinkLocalConnectCoreAndGetDeviceInfoTask extends RetryUntilTimeoutTask<XDevice> {

    /**
     * The builder uses these defaults as the per-attempt timeout and the total timeout.
     */
    public static final int DEFAULT_LOCAL_CREATE_MQTT_CONNECTION_TIMEOUT = 1000;
    public static final int DEFAULT_LOCAL_CREATE_MQTT_CONNECTION_TOTAL_TIMEOUT = 5000;

    private XDevice device;

    private ExecutorService executor;

    public XLinkLocalConnectCoreAndGetDeviceInfoTask(Builder builder) {
        super(builder);

        this.device = builder.device;
    }

    @Override
    public String getTaskName() {
        return "ConnectMqttAndGetDeviceInfo";
    }

    @Override
    public void onStart(Task<XDevice> previousTask) {
        super.onStart(previousTask);

        XLinkCoreSDK.getInstance().addCoreSDKListener(connectionListener);

        //start xlink core advertise
        XLinkCoreSDK.getInstance().scheduleAdvertise();

        executor = Executors.newCachedThreadPool();
    }

    @Override
    public void onStop(Task<XDevice> previousTask, Result<XDevice> result) {
        super.onStop(previousTask, result);

        XLinkCoreSDK.getInstance().removeCoreSDKListener(connectionListener);

        XLinkCoreSDK.getInstance().unscheduledAdvertise();
        // Resetting the flag lets a later run of this task schedule advertising again from
        // execute.
        advertiseScheduled = false;

        if (executor != null) {
            executor.shutdownNow();
        }
    }

    private boolean advertiseScheduled = false;

    @Override
    public void execute() {
        boolean connected = false;

        for (XLinkCoreDevice coreDevice : XLinkCoreSDK.getInstance().getConnectedDevices()) {
            if (coreDevice.equals(device)) {
                // Passing a match to the listener by hand sends a device that is already connected
                // through the same merge-and-result path as a live CONNECTED event.
                connectionListener.onDeviceConnectionStateChanged(
                        XLinkCoreLocalConnectionState.CONNECTED, coreDevice);
                connected = true;
                break;
            }
        }

        if (!connected && !advertiseScheduled) {
            advertiseScheduled = true;
            XLinkCoreSDK.getInstance().scheduleAdvertise();
        }
    }

    @Override
    public boolean onRetry(Result<XDevice> result) {
        // A non-null result ends the retries; with no result, the base class decides whether to
        // try again.
        if (result.result != null) {
            //success
            return false;
        }

        return super.onRetry(result);
    }

    private XLinkCoreSDK.SimpleListener connectionListener = new XLinkCoreSDK.SimpleListener() {

        @Override
        public void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice coreDevice) {
            // Events other than CONNECTED, and events for other devices, are ignored, so the task
            // keeps waiting.
            if (state == XLinkCoreLocalConnectionState.CONNECTED) {
                if (device.equals(coreDevice)) {
                    // The merge runs before setResult, so the returned device already holds the
                    // core device's data.
                    device.mergeWithCoreDevice(coreDevice);
                    setResult(device);
                }
            }
        }

    };

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends RetryUntilTimeoutTask.Builder<XLinkLocalConnectCoreAndGetDeviceInfoTask, Builder, XDevice>  {

        private XDevice device;

        private Builder() {
            setTimeout(DEFAULT_LOCAL_CREATE_MQTT_CONNECTION_TIMEOUT);
            setTotalTimeout(DEFAULT_LOCAL_CREATE_MQTT_CONNECTION_TOTAL_TIMEOUT);
        }

        public Builder setXDevice(XDevice device) {
            this.device = device;
            return this;
        }

        @Override
        public XLinkLocalConnectCoreAndGetDeviceInfoTask build() {
            return new XLinkLocalConnectCoreAndGetDeviceInfoTask(this);
        }
    }
}
