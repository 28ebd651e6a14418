/*
 * Finds devices of the requested product ids and reports each to an XLinkScanDeviceListener.
 * Candidates arrive from two places: core SDK connection-state callbacks, and UDP discovery
 * notifications when the protocol version is at least 6, which are turned into CONNECTED events on
 * the same handler. execute also asks the core device manager about the online state of known
 * devices with matching product ids. onStart registers the listeners and the scan pids, onStop
 * removes them, and foundMacAddresses suppresses repeat reports while filtering is on.
 */
package cn.aldevia.sdk.v5.module.connection;

import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.data.TraversalAction;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.advertiser.ProductFilterHandler;
import cn.aldevia.sdk.core.advertiser.XLinkAdvertiser;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.packet.tlv.TlvDeviceNotify;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpDataListener;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpServerManager;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalConnectionState;
import cn.aldevia.sdk.core.protocol.ProtocolManager;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.listener.XLinkScanDeviceListener;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class XLinkScanDeviceTask extends Task<Void> {

    private static final String TAG = "XLinkScanDeviceTask";

    private List<String> productIds;
    private int retryInterval;
    private boolean filterDevices;
    /**
     * MACs seen during this run. Every handled device is added, but the set is checked only when
     * filterDevices is true.
     */
    private HashSet<String> foundMacAddresses;

    private XLinkUdpDataListener discoveryHandler;
    private XLinkCoreSDK.SimpleListener coreListener;

    private XLinkScanDeviceTask(Builder builder) {
        super(builder);
        productIds = builder.productIds;
        retryInterval = builder.retryInterval;
        filterDevices = builder.filterDevices;
        foundMacAddresses = new HashSet<>();
        coreListener = new CoreListenerHandler();
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void onStart(Task<Void> task) {
        super.onStart(task);
        // An empty pid list fails the task before any listener or scan pid is registered.
        if(CommonUtil.isEmpty(productIds)) {
            setError(new XLinkCoreException("pid list is empty", XLinkErrorCodes.PARAMS_NOT_EXIST));
            return;
        }
        XLog.d(TAG, "start scanning product: " + Arrays.toString(productIds.toArray()));
        if(ProtocolManager.getInstance().getProtocolVersion() >= 6) {
            discoveryHandler = new DeviceDiscoveryHandler();
            XLinkUdpServerManager.getInstance().addUdpDataListener(discoveryHandler);
            XLinkAdvertiser.getInstance().addScanDevicePids(retryInterval, productIds);
        }
        XLinkCoreSDK.getInstance().addCoreSDKListener(coreListener);
    }

    @Override
    public void onStop(Task<Void> task, Result<Void> result) {
        super.onStop(task, result);
        // Repeats the version check from onStart with the same retryInterval and productIds, so
        // the registrations made there are the ones removed.
        if(ProtocolManager.getInstance().getProtocolVersion() >= 6) {
            XLinkUdpServerManager.getInstance().removeUdpDataListener(discoveryHandler);
            XLinkAdvertiser.getInstance().removeScanDevicePids(retryInterval, productIds);
        }
        XLinkCoreSDK.getInstance().removeCoreSDKListener(coreListener);
    }

    /**
     * Every attempt repeats the online check. foundMacAddresses is never cleared between attempts,
     * so duplicates are filtered across the whole task.
     */
    public void execute() throws Exception {
        scanConnectedDevices();
    }

    @Override
    public boolean onRetry(Result<Void> result) {
        // Once the SDK has stopped, no further attempt is made, whatever the base class would
        // decide.
        if (!XLinkSDK.isStarted()) {
            XLog.i(TAG, "scan task keeps retry but SDK already stop.so cancel retry action");
            return false;
        }
        return super.onRetry(result);
    }

    private void scanConnectedDevices() {
        // For each known core device whose product id is requested, isDeviceOnline is called with
        // its key, and the return value is ignored.
        XLinkCoreDeviceManager.getInstance().traverseDevices(new TraversalAction<String, XLinkCoreDevice>() {
            @Override
            public boolean doAction(@NotNull String key, XLinkCoreDevice value) {
                if(productIds.contains(value.getProductId())) {
                    XLog.d(TAG, "load connected device and try get device info again:" + key);
                    XLinkCoreDeviceManager.getInstance().isDeviceOnline(key);
                }
                return false;
            }
        });
    }

    /**
     * With filtering on, a second report for the same MAC, for example a UDP notification after a
     * connection event, is dropped. The listener is called only if the task listener is an
     * XLinkScanDeviceListener.
     */
    private void handleScannedDevice(XLinkCoreDevice device) {
        String macAddress = device.getMacAddress();
        if(filterDevices && foundMacAddresses.contains(macAddress)) {
            return;
        }
        foundMacAddresses.add(macAddress);

        final XDevice xDevice = new XDevice(device);
        XLog.d(TAG, "got device scan by pid: " + xDevice);

        if (getTaskListener() != null && getTaskListener() instanceof XLinkScanDeviceListener) {
            ((XLinkScanDeviceListener) getTaskListener()).handleScanResult(xDevice);
        }
    }

    private class CoreListenerHandler extends XLinkCoreSDK.SimpleListener {

        @Override
        public void onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState state, XLinkCoreDevice device) {
            XLog.d(TAG, "onDeviceConnectionStateChanged() called with: state = [" + state + "], device = [" + device.getMacAddress() + "], pid = [" + device.getProductId() + "]");
            // Only CONNECTED events for a requested pid count as scan results. Everything else is
            // just logged.
            if(state == XLinkCoreLocalConnectionState.CONNECTED && productIds.contains(device.getProductId())) {
                handleScannedDevice(device);
            } else {
                XLog.d(TAG, "onDeviceConnectionStateChanged: device [" + device.getMacAddress() + "] not match. request pids = " + Arrays.toString(productIds.toArray()));
            }
        }

    }

    private class DeviceDiscoveryHandler extends ProductFilterHandler {

        DeviceDiscoveryHandler() {
            super(null, null);
        }

        @Override
        protected boolean onDeviceMatched(@NotNull String mac, @NotNull String pid, @NotNull String ip, int port, @NotNull TlvDeviceNotify tlvNotify) {
            XLinkCoreDevice device = new XLinkCoreDevice();
            device.setMac(tlvNotify.notifyFrame.mac);
            device.setProductId(StringUtil.getStringEmptyDefault(tlvNotify.notifyFrame.pid));
            device.setProtocolVersion(tlvNotify.flags);
            coreListener.onDeviceConnectionStateChanged(XLinkCoreLocalConnectionState.CONNECTED, device);

            return true;
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends Task.Builder<XLinkScanDeviceTask, Builder, Void> {
        private List<String> productIds = new ArrayList<>();
        /**
         * Defaults to 3 * 1000. setRetryInterval ignores values below 1000.
         */
        private int retryInterval = 3 * 1000;
        private boolean filterDevices;

        private Builder() {
            super();
            // Filtering is on and the timeout is 45 * 1000 unless the caller changes them.
            setFilterDevices(true);
            super.setTimeout(45 * 1000);
        }

        public Builder setProductIds(List<String> val) {
            productIds = val;
            return this;
        }

        public Builder setRetryInterval(int val) {
            if(val >= 1000) {
                retryInterval = val;
            }
            return this;
        }

        /**
         * The total timeout simply becomes the task timeout.
         */
        public Builder setTotalTimeout(int totalTimeout) {
            return setTimeout(totalTimeout);
        }

        public Builder setFilterDevices(boolean val) {
            filterDevices = val;
            return this;
        }

        public Builder setProductIds(String... val) {
            // A null array empties the list, and onStart then fails with PARAMS_NOT_EXIST.
            // Otherwise the array, wrapped by Arrays.asList, replaces the list.
            if (val == null) {
                productIds.clear();
            } else {
                productIds = Arrays.asList(val);
            }
            return this;
        }

        public Builder setScanDeviceListener(XLinkScanDeviceListener val) {
            // Stored as the task listener, which handleScannedDevice checks and casts back.
            return super.setListener(val);
        }

        public XLinkScanDeviceTask build() {
            return new XLinkScanDeviceTask(this);
        }
    }

}
