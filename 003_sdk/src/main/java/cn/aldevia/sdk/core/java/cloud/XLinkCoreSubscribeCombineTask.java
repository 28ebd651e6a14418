/*
 * Subscribes one device through the cloud in up to two steps, each run as a child task on this
 * task's executor queue: fetch a ticket with XLinkLocalGetTicketTask when none is held, then send
 * the subscription with XLinkCoreSubscribeDeviceTask. Each execute attempt cancels children left
 * from the previous attempt and starts over, and onStop cancels whatever children remain. Child
 * callbacks feed setResult or setError on this task, and onRetry decides from the error code
 * whether the retry loop of RetryUntilTimeoutTask goes on. The ticket is kept between attempts, so
 * a retry skips fetching it unless the server reported it invalid.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.local.XLinkLocalGetTicketTask;
import cn.aldevia.sdk.core.java.mqtt.CloudMQTTClientManager;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreSubscribeResult;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.exception.CancellationException;

import java.util.Random;

public class XLinkCoreSubscribeCombineTask extends RetryUntilTimeoutTask<XLinkCoreSubscribeResult> {
    private static final String LOG_TAG = "XLinkCoreSubscribeCombineTask";

    private XLinkCoreDevice device;
    private XLinkCoreSubscribeDeviceTask deviceTask;
    private XLinkLocalGetTicketTask ticketTask;
    /**
     * Kept across attempts: set by the builder or by a successful fetch, and cleared only when the
     * subscription fails with the invalid-ticket code.
     */
    private byte[] ticket;
    /**
     * A random value from 0 to 9999 fixed at construction and only exposed through getMsgId; the
     * subscription request carries the device task's own message id instead.
     */
    private int messageId;

    public XLinkCoreSubscribeCombineTask(Builder builder) {
        super(builder);
        device = builder.device;
        ticket = builder.ticket;
        messageId = new Random().nextInt(10000);
    }

    @Override
    public String getTaskName() {
        return "XLinkCoreSubscribeCombineTask";
    }

    /**
     * A null device ends the attempt with a device-not-exist error before any child is created.
     * Children from an earlier attempt are cancelled and dropped before a new one starts, and the
     * listeners below ignore the CancellationException this produces.
     */
    public void execute() throws Exception {
        if (device == null) {
            setError(new XLinkCoreException("device is null", XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST));
            return;
        }
        if (null != deviceTask) {
            deviceTask.cancel();
            deviceTask = null;
        }

        if (null != ticketTask) {
            ticketTask.cancel();
            ticketTask = null;
        }

        startSubscribe();
    }

    /**
     * Runs the base stop handling first, then cancels and drops both children, so they are
     * cancelled whenever this task stops.
     */
    @Override
    public void onStop(Task<XLinkCoreSubscribeResult> task, Task.Result<XLinkCoreSubscribeResult> rlt) {
        super.onStop(task, rlt);

        if (null != deviceTask) {
            deviceTask.cancel();
            deviceTask = null;
        }

        if (null != ticketTask) {
            ticketTask.cancel();
            ticketTask = null;
        }
    }

    private void doSubscribe(byte[] ticket) {
        // only the ticket length is logged, the ticket itself is a credential
        XLog.d(LOG_TAG, "doSubscribe: ticket=" + (ticket != null ? ticket.length + " bytes" : "null") + " depTimeout=" + getDependenceTimeout());
        // The pairing session id and key are looked up by the device MAC on every attempt, so they
        // reflect the pairing state at that moment; the child gets its own 30 second total
        // timeout.
        short pairingSessionId = CoreDeviceHelper.getPairingSessionId(device.getMacAddress());
        byte[] pairingSessionKey = CoreDeviceHelper.getPairingSessionKey(device.getMacAddress());
        deviceTask = XLinkCoreSubscribeDeviceTask.newBuilder()
                .setTicket(ticket)
                .setTotalTimeout(30000)
                .setCoreDevice(device)
                .setPairingId(pairingSessionId)
                .setPairingKey(pairingSessionKey)
                .setListener(new TaskListener<XLinkCoreSubscribeResult>() {
                    @Override
                    public void onStart(Task<XLinkCoreSubscribeResult> task) {
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreSubscribeResult> task, XLinkCoreSubscribeResult rlt) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreSubscribeResult> task, XLinkCoreSubscribeResult rlt) {
                        if (rlt != null) {
                            // Copies the id from the result onto the shared device object before
                            // publishing the result; a null result sets nothing.
                            device.setDeviceId(rlt.getDeviceId());
                            setResult(rlt);
                        }
                    }

                    @Override
                    public void onError(Task<XLinkCoreSubscribeResult> task, Throwable error) {
                        if (!(error instanceof CancellationException)) {
                            int errorCode = XLinkErrorCodeHelper.getErrorCodeFromException(error);
                            if (errorCode == XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL_TICKET_INVAILD) {
                                XLog.d(LOG_TAG, "ticket invalid or error, get ticket again and retry");
                                // The qualified name is needed because the doSubscribe parameter
                                // named ticket shadows the field here; clearing the field makes
                                // the next attempt fetch a new ticket.
                                XLinkCoreSubscribeCombineTask.this.ticket = null;
                            }
                            XLog.d(LOG_TAG, "do subscribe device fail with cloud state: " + CloudMQTTClientManager.getInstance().getState());
                            setError(error);
                        }
                    }
                }).build();

        getExecutor().getTaskQueue().submit(deviceTask);
    }

    private void startSubscribe() {
        // A non-empty held ticket goes straight to subscription. Otherwise the fetched ticket is
        // stored in the field before subscribing, so later attempts reuse it.
        if (ticket != null && ticket.length > 0) {
            XLog.d(LOG_TAG, "ticket already get and try subscribe directly");
            doSubscribe(ticket);
        } else {
            XLog.d(LOG_TAG, "doGetTicket:");
            ticketTask = XLinkLocalGetTicketTask.newBuilder()
                    .setCoreDevice(device)
                    .setListener(new TaskListener<byte[]>() {
                        @Override
                        public void onStart(Task<byte[]> task) {

                        }

                        @Override
                        public void onRetry(Task<byte[]> task, byte[] rlt) {

                        }

                        @Override
                        public void onComplete(Task<byte[]> task, byte[] rlt) {
                            if (!ByteUtil.isEmpty(rlt)) {
                                XLog.d(LOG_TAG, "do get ticket success: " + rlt.length + " bytes");
                                ticket = rlt;
                                doSubscribe(ticket);
                            } else {
                                XLog.d(LOG_TAG, "ticket is empty and try get ticket again");
                                // An empty ticket is reported as ERROR_UNKNOWN, which is not in
                                // the stop list of onRetry, so the base class may try again.
                                setError(new XLinkCoreException("get ticket result emtpy", XLinkErrorCodes.ERROR_UNKNOWN));
                            }
                        }

                        @Override
                        public void onError(Task<byte[]> task, Throwable error) {
                            if (!(error instanceof CancellationException)) {
                                setError(error);
                            }
                        }
                    }).build();
            getExecutor().getTaskQueue().submit(ticketTask);
        }
    }

    @Override
    public boolean onRetry(Task.Result<XLinkCoreSubscribeResult> rlt) {
        // Any result stops retrying. An error whose code is listed below stops it at once, while
        // every other error, and a result with neither value nor error, is left to the base class.
        // Example: the invalid-ticket code is not listed, so after the device task's error clears
        // the ticket, the base class may call execute again and a new ticket is fetched.
        if (rlt.result != null) {
            return false;
        }
        boolean shouldRetry = true;
        if (rlt.error != null) {
            int error = XLinkErrorCodeHelper.getErrorCodeFromException(rlt.error);
            switch (error) {
                case XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL_DEVICE_INFO_INVAILD:
                case XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL:
                case XLinkErrorCodes.SUBSCRIBE_DEVICE_FAIL_DEVICE_MODE_LIMITED:
                case XLinkErrorCodes.TASK_CANCELED:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED:
                case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_SESSION:
                case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_SESSION:
                case XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST:
                    shouldRetry = false;
                    break;
            }
            if (shouldRetry == false) {
                return shouldRetry;
            }
        }
        return super.onRetry(rlt);
    }

    public XLinkCoreDevice getCoreDevice() {
        return device;
    }

    public int getMsgId() {
        return messageId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends RetryUntilTimeoutTask.Builder<XLinkCoreSubscribeCombineTask, Builder, XLinkCoreSubscribeResult> {

        private XLinkCoreDevice device;
        private byte[] ticket;

        private Builder() {
            super();
            // Both timeouts start at 0 here; a caller can still change them with the inherited
            // setters before build.
            setTimeout(0);
            setTotalTimeout(0);
        }

        public Builder setCoreDevice(XLinkCoreDevice val) {
            device = val;
            return this;
        }

        public Builder setTicket(byte[] ticket) {
            this.ticket = ticket;
            return this;
        }

        @Override
        public XLinkCoreSubscribeCombineTask build() {
            return new XLinkCoreSubscribeCombineTask(this);
        }
    }

}
