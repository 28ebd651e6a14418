/*
 * Pairs a device using a ticket and a pin code, then either starts a local connection or closes
 * the local session. execute checks the device and its protocol version. addDevice skips pairing
 * when the device is already ready for a local connection; otherwise it uses the builder's ticket
 * or fetches one from the cloud, and then calls pairDevice. subscribeDevice sets the result.
 * Failures go through setError, and onRetry decides which of them end the task. The builder turns
 * setTimeout into the total timeout and forces the per-attempt timeout to 0.
 */
package cn.aldevia.sdk.v5.module.connection;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.exception.InterruptTaskException;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.main.ProtocolException;
import cn.aldevia.sdk.v5.module.main.XLinkErrorCode;

class XLinkPairShareDeviceTask extends RetryUntilTimeoutTask<XDevice> {

    private byte[] ticket;
    private short pinCode;
    private XDevice device;

    private final boolean connectLocal;

    private XLinkPairShareDeviceTask(Builder builder) {
        super(builder);
        this.pinCode = builder.mPinCode;
        this.ticket = builder.mTicket;
        this.connectLocal = builder.connectLocal;
        this.device = builder.device;
    }

    @Override
    public String getTaskName() {
        return "XLinkPairShareDeviceTas";
    }

    @Override
    public void execute() {
        if (device == null) {
            // InterruptTaskException is used so that onRetry ends the task instead of retrying.
            setError(new InterruptTaskException("xDevice is null"));
            return;
        }
        // An unsupported version gives a ProtocolException whose code onRetry treats as final.
        if (ProtocolConstant.isSupportedProtocolVersion(device.getProtocolVersion())) {
            //支持的协议版本
            addDevice();
        } else {
            //不支持的协议版本
            setError(new ProtocolException("unsupported protocol version",
                    XLinkErrorCode.ERROR_UNSUPPORTED_PROTOCOL_VERSION));
        }
    }

    private void addDevice() {
        XLog.d("XLinkPairShareDeviceTas",
                "doAddDevice:" + device.getPairingSession());
        // A device that is already ready for a local connection goes straight to subscribeDevice,
        // with no ticket and no pairing.
        if (device.isReadyForLocalConnection()) {
            XLog.d("XLinkPairShareDeviceTas",
                    "bound, now do subscribe");
            subscribeDevice(device);
        } else {
            XLog.d("XLinkPairShareDeviceTas",
                    "unbound, now do pair");
            //first need bind
            if (CommonUtil.isEmpty(ticket)) {
                fetchTicket(device);
            } else {
                pairDevice(device);
            }

        }
    }

    private void fetchTicket(final XDevice device) {
        XLinkCoreSDK.getInstance().getTicketCloud(device, new XLinkCoreSDK.Callback<byte[]>() {

            @Override
            public void onSuccess(byte[] result) {
                XLog.d("XLinkPairShareDeviceTas",
                        "doGetTicket success: " + ByteUtil.bytesToHex(result));
                // Keeping the fetched ticket in the field gives pairDevice its input, and a retry
                // of addDevice then goes straight to pairing without fetching again.
                ticket = result;
                device.setPendingShareTicket(result);
                pairDevice(XLinkPairShareDeviceTask.this.device);
            }

            @Override
            public void onFail(XLinkCoreException error) {
                XLog.d("XLinkPairShareDeviceTas",
                        "doGetTicket fail: " + error);
                setError(XLinkErrorCode.fromCoreException(error));
            }
        });
    }

    private void pairDevice(final XDevice device) {
        XLinkCorePairingOpt opt = new XLinkCorePairingOpt();
        opt.setTicket(ticket);
        // The short pin code is converted to bytes by ByteUtil before it is put into the pairing
        // options.
        opt.setPinCode(ByteUtil.shortToByte(this.pinCode));

        XLinkCoreSDK.getInstance().pairDevice(device, opt, new XLinkCoreSDK.Callback<XLinkCorePairingResult>() {

            @Override
            public void onSuccess(XLinkCorePairingResult result) {
                XLog.d("XLinkPairShareDeviceTas",
                        "doPair success: " + result);

                XLog.d("XLinkPairShareDeviceTas",
                        "onSuccess:" + device.getPairingSession());
                // The pairing result is only logged; reaching this point is enough to go on to
                // subscribeDevice.
                subscribeDevice(device);
            }

            @Override
            public void onFail(XLinkCoreException error) {
                XLog.d("XLinkPairShareDeviceTas",
                        "doPair fail: " + error);
                setError(XLinkErrorCode.fromCoreException(error));
            }

        });
    }

    private void subscribeDevice(XDevice device) {
        // With connectLocal set, the device manager starts a local connection; otherwise the local
        // session is closed.
        if (connectLocal) {
            // The result below does not wait for the local connection.
            XLinkDeviceManager.getInstance().connectDeviceLocal(device.getDeviceTag());
        } else {
            closeLocalSession(device);
        }

        // The result is set straight away on both branches, without waiting for the local
        // connection or for the session close to finish.
        setResult(device);
    }

    private void closeLocalSession(XDevice device) {
        // Both callbacks only log, so a failed close never changes the task's outcome.
        XLinkCoreSDK.getInstance().closeSessionLocal(device,
                new XLinkCoreSDK.Callback<XLinkCoreOpenLocalSessionResult>() {
                    @Override
                    public void onSuccess(XLinkCoreOpenLocalSessionResult result) {
                        XLog.d("XLinkPairShareDeviceTas",
                                "close local connection in subscribe fail success");
                    }

                    @Override
                    public void onFail(XLinkCoreException error) {
                        XLog.d("XLinkPairShareDeviceTas",
                                "close local connection in subscribe fail fail");
                    }
                });
    }

    @Override
    public void onStop(Task<XDevice> previousTask, Result<XDevice> result) {
        super.onStop(previousTask, result);
    }

    @Override
    public boolean onRetry(Task.Result<XDevice> result) {
        // Checks run in order: a result ends the task, then an interrupt, then the three final
        // protocol codes; anything else goes to the base retry rule.
        if (result.result != null) {
            return false;
        }

        if (result.error != null && result.error instanceof InterruptTaskException) {
            XLog.d("XLinkPairShareDeviceTas",
                    "interrupt task exeception:" + result.error.getMessage());
            return false;
        }

        if (result.error != null && result.error instanceof ProtocolException) {
            XLog.d("XLinkPairShareDeviceTas",
                    "add device error:" + result.error);
            XLinkErrorCode errorCode = ((ProtocolException) result.error).errorCode;
            // Protocol error codes not listed here fall through to the base class, which may retry
            // them.
            switch (errorCode) {
                case ERROR_UNSUPPORTED_PROTOCOL_VERSION:
                case ERROR_CLOUD_SUBSCRIBE_DEVICE_FAIL:
                case ERROR_LOCAL_PAIRING_LIMIT_REACHED:
                    return false;
            }
        }
        return super.onRetry(result);
    }


    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends RetryUntilTimeoutTask.Builder<XLinkPairShareDeviceTask, Builder, XDevice> {

        public short mPinCode;
        public byte[] mTicket;
        private XDevice device;

        private boolean connectLocal = false;

        private Builder() {
        }

        public Builder setXDevice(XDevice device) {
            this.device = device;
            return this;
        }

        public Builder setPinCode(short pinCode) {
            mPinCode = pinCode;
            return this;
        }

        public Builder setTicket(byte[] ticket) {
            mTicket = ticket;
            return this;
        }

        public Builder setConnectLocal(boolean connectLocal) {
            this.connectLocal = connectLocal;
            return this;
        }

        @Override
        public Builder setTimeout(int timeout) {
            setTotalTimeout(timeout);
            return this;
        }

        @Override
        public XLinkPairShareDeviceTask build() {
            // Calling super bypasses the override above, so the per-attempt timeout ends up as 0
            // no matter which setters were used before build.
            super.setTimeout(0);
            return new XLinkPairShareDeviceTask(this);
        }
    }

}
