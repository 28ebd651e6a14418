/*
 * Fetches a ticket as a byte array for one device over the local link, the cloud link, or
 * whichever has the lower round-trip time, as set by the SDK-wide send-data policy. execute checks
 * the device, then sendByPolicy passes control to chooseByRtt, getTicketLocal or getTicketCloud
 * with a flag that says whether a failure may move to the other link. Each move to the other link
 * passes false, so at most one extra attempt is made before setError. The outcome arrives later
 * through setResult or setError in the core SDK callbacks, so execute returns before the ticket is
 * known.
 */
package cn.aldevia.sdk.v5.module.connection;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.manager.XLinkCloudConnectionManager;
import cn.aldevia.sdk.v5.manager.XLinkDeviceManager;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.main.ProtocolException;
import cn.aldevia.sdk.v5.module.main.XLinkErrorCode;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;
import cn.aldevia.sdk.v5.util.DeviceHelper;

public class XLinkGetTicketTask extends Task<byte[]> {

    private XDevice device;

    public XLinkGetTicketTask(Builder builder) {
        super(builder);

        this.device = builder.device;
    }

    @Override
    public String getTaskName() {
        return XLinkGetTicketTask.class.getSimpleName();
    }

    @Override
    public void execute() {
        // A null device ends the task here, because every later path reads the device's connection
        // states.
        if (device == null) {
            setError(new NullPointerException("XDevice is null"));
            return;
        }
        sendByPolicy();
    }

    private void sendByPolicy() {
        // FIRST policies allow one move to the other link, ONLY policies never do, and AUTO lets
        // chooseByRtt pick the link.
        switch (XLinkSDK.getConfig().getSendDataPolicy()) {
            case AUTO:
                chooseByRtt(true);
                break;

            case LOCAL_FIRST:
                getTicketLocal(true);
                break;

            case LOCAL_ONLY:
                getTicketLocal(false);
                break;

            case CLOUD_FIRST:
                getTicketCloud(true);
                break;

            case CLOUD_ONLY:
                getTicketCloud(false);
                break;

            default:
                break;
        }
    }

    @Override
    public void cancel() {
        super.cancel();
    }


    /**
     * The flag only matters when both links are connected; if just one is connected, that link is
     * used with no fallback.
     */
    private void chooseByRtt(boolean tryAnotherIfFail) {
        if (device.getLocalConnectionState() != XDevice.State.CONNECTED) {
            getTicketCloud(false);
        } else if (device.getCloudConnectionState() != XDevice.State.CONNECTED) {
            getTicketLocal(false);
        } else {
            // A missing local connection task leaves its RTT at Integer.MAX_VALUE. For example,
            // local MAX_VALUE against cloud 80 picks cloud.
            int cloudRTT = XLinkCloudConnectionManager.getInstance().getCloudRTT();

            int localRTT = Integer.MAX_VALUE;
            // A missing local connection task leaves localRTT at MAX_VALUE, so the cloud link wins
            // unless cloudRTT is also MAX_VALUE.
            XLinkLocalConnectionTask localConnectionTask = XLinkDeviceManager.getInstance().getLocalConnectionTask(device);
            if (localConnectionTask != null) {
                localRTT = localConnectionTask.getRTT();
            }

            XLog.d(XLinkGetTicketTask.class.getSimpleName(), "localRTT:" + localRTT + " cloudRTT:" + cloudRTT);

            // Ties go to local: local 50 against cloud 50 picks local, with fallback to cloud if
            // it fails.
            if (localRTT <= cloudRTT) {
                getTicketLocal(tryAnotherIfFail);
            } else {
                getTicketCloud(tryAnotherIfFail);
            }
        }
    }

    private void getTicketLocal(final boolean tryCloudIfFail) {
        // A disconnected local link is either handed to the cloud path with no further fallback or
        // reported with the local-not-connected error code.
        if (this.device.getLocalConnectionState() != XDevice.State.CONNECTED) {
            if (tryCloudIfFail) {
                getTicketCloud(false);
            } else {
                setError(new ProtocolException("device not connect to local network",
                        XLinkErrorCode.ERROR_DEVICE_NOT_CONNECTED_LOCAL));
            }
            return;
        }

        XLinkLocalConnectionTask localConnectionTask = XLinkDeviceManager.getInstance().getLocalConnectionTask(this.device);
        if (localConnectionTask != null) {
            localConnectionTask.cancelRetryWaiting();
        }

        XLog.d(XLinkGetTicketTask.class.getSimpleName(),
                "get ticket local, tryCloudIfFail:" + tryCloudIfFail);

        // onFail converts the core exception into the SDK error form unless a move to cloud is
        // still allowed.
        XLinkCoreSDK.getInstance().getTicketLocal(this.device,
                new XLinkCoreSDK.Callback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] result) {
                        setResult(result);
                    }

                    @Override
                    public void onFail(XLinkCoreException error) {
                        XLog.d(XLinkGetTicketTask.class.getSimpleName(),
                                "get ticket local fail:[" + error + "]");
                        if (tryCloudIfFail) {
                            getTicketCloud(false);
                        } else {
                            setError(XLinkErrorCode.fromCoreException(error));
                        }
                    }
                });
    }

    /**
     * Mirror of getTicketLocal with the links swapped.
     */
    private void getTicketCloud(final boolean tryLocalIfFail) {
        if (this.device.getCloudConnectionState() != XDevice.State.CONNECTED) {
            if (tryLocalIfFail) {
                getTicketLocal(false);
            } else {
                setError(new ProtocolException("device not connect to cloud network",
                        XLinkErrorCode.ERROR_DEVICE_NOT_CONNECTED_CLOUD));
            }
            return;
        }

        XLog.d(XLinkGetTicketTask.class.getSimpleName(),
                "get ticket cloud, tryLocalIfFail:" + tryLocalIfFail);

        // The callback follows the same rules as the local one, with the two links swapped.
        XLinkCoreSDK.getInstance().getTicketCloud(this.device,
                new XLinkCoreSDK.Callback<byte[]>() {
                    @Override
                    public void onSuccess(byte[] result) {
                        setResult(result);
                    }

                    @Override
                    public void onFail(XLinkCoreException error) {
                        XLog.d(XLinkGetTicketTask.class.getSimpleName(),
                                "get ticket cloud fail:[" + error + "]");
                        if (tryLocalIfFail) {
                            getTicketLocal(false);
                        } else {
                            setError(XLinkErrorCode.fromCoreException(error));
                        }
                    }
                });
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends Task.Builder<XLinkGetTicketTask, Builder, byte[]> {
        private XDevice device;

        private Builder() {
            // A new builder starts with a timeout of 0 unless the caller sets another one.
            setTimeout(0);
        }

        public Builder setXDevice(XDevice device) {
            // The stored device is whatever DeviceHelper returns for the argument, which may not
            // be the same object.
            this.device = DeviceHelper.getDeviceIfExistInDeviceMgr(device);
            return this;
        }

        @Override
        public XLinkGetTicketTask build() {
            return new XLinkGetTicketTask(this);
        }
    }
}
