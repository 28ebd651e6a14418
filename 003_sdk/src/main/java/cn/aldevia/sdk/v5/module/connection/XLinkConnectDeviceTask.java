/*
 * Completes with the device once the links asked for by the connection flags are CONNECTED, and
 * otherwise asks the device manager to connect. execute checks once. A state listener, added in
 * onStart and removed in onStop, checks again on each CONNECTED event for the same tag. So a
 * request for both links finishes only when the second link also comes up.
 */
package cn.aldevia.sdk.v5.module.connection;

import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.listener.XLinkDeviceStateListener;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.util.DeviceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 设备连接任务
 */
public class XLinkConnectDeviceTask extends Task<XDevice> {

    /**
     * Means no flags were given. connectIfNeeded then uses the flags the manager holds for the
     * tag, or 3 when the manager does not have the tag.
     */
    private static final int NO_CONNECTION_FLAGS = -1;
    
    /**
     * Created once in the constructor, so onStart and onStop add and remove the same instance.
     */
    private final DeviceStateListenerImpl deviceStateListener;
    private XLinkConnectDeviceTask(Builder builder) {
        super(builder);
        deviceStateListener = new DeviceStateListenerImpl();
    }

    @Override
    public void onStart(Task<XDevice> task) {
        super.onStart(task);
        Builder builder = (Builder) getBuilder();
        if(builder.device == null) {
            setError(new XLinkCoreException(XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST));
        }
        XLinkDeviceManager.getInstance().addDeviceStateListener(deviceStateListener);
    }

    public void execute() throws Exception {
        Builder builder = (Builder) getBuilder();
        connectIfNeeded(builder.connectionFlags, builder.device);
    }

    @Override
    public void onStop(Task<XDevice> task, Result<XDevice> result) {
        XLinkDeviceManager.getInstance().removeDeviceStateListener(deviceStateListener);
    }

    private class DeviceStateListenerImpl implements XLinkDeviceStateListener {

        @Override
        public void onDeviceStateChanged(XDevice device, XDevice.State state) {
            Builder builder = (Builder) getBuilder();
            // Events for other tags are ignored. Non-CONNECTED events do not trigger a new connect
            // request.
            if (builder.device.getDeviceTag().equals(device.getDeviceTag())) {
                if (state == XDevice.State.CONNECTED) {
                    connectIfNeeded(builder.connectionFlags, builder.device);
                }
            }
        }

        @Override
        public void onDeviceChanged(XDevice device, XDevice.Event event) {

        }
    }

    /**
     * Bits 4 or 1 require local, bits 8 or 2 require cloud; the device manager reads bits 1 and 2.
     * Example: 3 (2|1) requires both, so the result is set only once both links are CONNECTED. With 0, overall connection state
     * decides. If not yet connected, connectDevice is asked with the resolved flags.
     */
    private void connectIfNeeded(int connectionFlags, @NotNull XDevice device) {
        if(connectionFlags == NO_CONNECTION_FLAGS) {//查找设备表中的连接方式去连接
            if(XLinkDeviceManager.getInstance().containsKey(device.getDeviceTag())) {
                connectionFlags = XLinkDeviceManager.getInstance().getDeviceConnectionFlag(device.getDeviceTag());
            } else {
                //默认本地和云端都连接
                connectionFlags = 3;
            }
        }
        //是否需要本地连接
        boolean supportLocal = (connectionFlags & 4) > 0
                || (connectionFlags & 1) > 0;
        //是否需要云端连接
        boolean supportCloud = (connectionFlags & 8) > 0
                || (connectionFlags & 2) > 0;
        if(supportLocal && supportCloud) {
            //如果支持两种连接，那设备的本地和云端都是在线才直接返回
            if(device.getCloudConnectionState() == XDevice.State.CONNECTED
                    && device.getLocalConnectionState() == XDevice.State.CONNECTED) {
                setResult(device);
                return;
            }
        } else if (supportLocal) {
            if(device.getLocalConnectionState() == XDevice.State.CONNECTED) {
                setResult(device);
                return;
            }
        } else if (supportCloud) {
            if(device.getCloudConnectionState() == XDevice.State.CONNECTED) {
                setResult(device);
                return;
            }
        } else {
            if(device.getConnectionState() == XDevice.State.CONNECTED) {
                setResult(device);
                return;
            }
        }
        // Reached whenever the required state is not yet met. connectDevice can therefore be
        // called again on each matching CONNECTED event until every required link is up.
        XLinkDeviceManager.getInstance().connectDevice(device, connectionFlags);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends Task.Builder<XLinkConnectDeviceTask, Builder, XDevice> {
        private XDevice device;
        private int connectionFlags = NO_CONNECTION_FLAGS;

        Builder() {
            // Default timeout of 30 * 1000, which the inherited setter can replace.
            setTimeout(30 * 1000);
        }


        public Builder setXDevice(XDevice val) {
            device = DeviceHelper.getDeviceIfExistInDeviceMgr(val);
            return this;
        }

        /**
         * If it is never called, NO_CONNECTION_FLAGS stays in place.
         */
        public Builder setConnectionFlags(int val) {
            connectionFlags = val;
            return this;
        }

        @Override
        public XLinkConnectDeviceTask build() {
            return new XLinkConnectDeviceTask(this);
        }

    }

}
