/*
 * Subscribes a device through the cloud in two stages: a GetTicketTask obtains a ticket, then a
 * SubscribeDeviceTask sends it, both submitted to this task's executor queue. The ticket is cached
 * across retries of this RetryUntilTimeoutTask, so a retry goes straight to subscribing unless the
 * subscribe step failed with retCode 3, which clears the cache and forces a new ticket. Child
 * outcomes reach this task through setResult and setError, and onRetry decides which errors end
 * the retrying.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.CoreSdkJavaInterface;
import cn.aldevia.sdk.core.java.local.GetTicketTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreSubscribeResult;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.exception.CancellationException;

import java.util.Random;

import javax.crypto.BadPaddingException;

public class SubscribeCombineTask extends RetryUntilTimeoutTask<XLinkCoreSubscribeResult> {
    private XLinkCoreDevice device;
    /**
     * Ticket from the last successful GetTicketTask; execute never clears it, so it survives
     * retries until the retCode 3 branch sets it to null.
     */
    private byte[] ticket;
    @SuppressWarnings("unused")
    private int randomId;

    /**
     * Children currently in flight, kept so execute and onStop can cancel them.
     */
    private SubscribeDeviceTask subscribeDeviceTask;
    private GetTicketTask getTicketTask;

    public SubscribeCombineTask(SubscribeCombineTaskBuilder builder) {
        super(builder);
        this.device = builder.device;
        this.randomId = new Random().nextInt(10000);
    }

    @Override
    public void execute() {
        // A null device is reported as a subscribe failure before any child task is created.
        if (device == null) {
            setError(new XLinkCoreException("device is null", XLinkCoreErrorCode.ERROR_CLOUD_SUBSCRIBE_DEVICE_FAIL));
            return;
        }

        // Each run, including every retry, cancels children left from the previous attempt; their
        // listeners ignore CancellationException, so a cancelled child reports no failure here.
        if (subscribeDeviceTask != null) {
            subscribeDeviceTask.cancel();
            subscribeDeviceTask = null;
        }
        if (getTicketTask != null) {
            getTicketTask.cancel();
            getTicketTask = null;
        }
        getTicketAndSubscribe();
    }

    @Override
    public void onStop(Task<XLinkCoreSubscribeResult> task, Result<XLinkCoreSubscribeResult> result) {
        // Once the combined task stops, running children are cancelled and released.
        super.onStop(task, result);
        if (subscribeDeviceTask != null) {
            subscribeDeviceTask.cancel();
            subscribeDeviceTask = null;
        }
        if (getTicketTask != null) {
            getTicketTask.cancel();
            getTicketTask = null;
        }
    }

    /**
     * Builds a subscribe child with its own total timeout of 30 * 1000 and relays its outcome to
     * this task, also copying the returned device id onto device.
     */
    private void doSubscribe(byte[] ticket) {
        XLog.d("XLinkCoreSubscribeCombineTask", "doSubscribe: ticket=" + ByteUtil.bytesToHex(ticket) + " depTimeout=" + getDependenceTimeout());
        subscribeDeviceTask = SubscribeDeviceTask.newBuilder()
                .setTicket(ticket)
                .setTotalTimeout(30 * 1000)
                .setDevice(device)
                .setListener(new TaskListener<XLinkCoreSubscribeResult>() {

                    @Override
                    public void onStart(Task<XLinkCoreSubscribeResult> task) {

                    }

                    @Override
                    public void onError(Task<XLinkCoreSubscribeResult> task, Throwable throwable) {
                        // Cancellation comes from execute or onStop tearing the child down, so it
                        // is not passed on as an error.
                        if (!(throwable instanceof CancellationException)) {
                            if (throwable instanceof XLinkCoreException) {
                                XLinkCoreException e = (XLinkCoreException) throwable;
                                // Dropping the cached ticket makes the next retry's
                                // getTicketAndSubscribe request a new one instead of resending
                                // this one.
                                if (e.getRetCode() == 3) {
                                    XLog.d("XLinkCoreSubscribeCombineTask", "ticket invalid or error, get ticket again and retry");
                                    SubscribeCombineTask.this.ticket = null;
                                }
                            }
                            XLog.d("XLinkCoreSubscribeCombineTask", "cloud state: " + CoreSdkJavaInterface.getInstance().getCloudTask().getState());
                            setError(throwable);
                        }
                    }

                    @Override
                    public void onRetry(Task<XLinkCoreSubscribeResult> task, XLinkCoreSubscribeResult result) {
                    }

                    @Override
                    public void onComplete(Task<XLinkCoreSubscribeResult> task, XLinkCoreSubscribeResult result) {
                        // A null result is ignored, so that child gives this task neither result
                        // nor error.
                        if (result != null) {
                            device.setDeviceId(result.getDeviceId());
                            setResult(result);
                        }
                    }
                })
                .create();
        getExecutor().getTaskQueue().submit(subscribeDeviceTask);
    }

    /**
     * A non-empty cached ticket goes straight to doSubscribe; a null or zero-length one is fetched
     * with up to 3 retries, and its onComplete starts the subscribe.
     */
    private void getTicketAndSubscribe() {
        if (ticket != null && ticket.length > 0) {
            XLog.d("XLinkCoreSubscribeCombineTask", "ticket already get and try subscribe directly");
            doSubscribe(ticket);
        } else {
            XLog.d("XLinkCoreSubscribeCombineTask", "doGetTicket:");
            getTicketTask = GetTicketTask.newBuilder()
                    .setMaxRetryCount(3)
                    .setDevice(device)
                    .setListener(new TaskListener<byte[]>() {

                        @Override
                        public void onStart(Task<byte[]> task) {

                        }

                        @Override
                        public void onError(Task<byte[]> task, Throwable throwable) {
                            if (!(throwable instanceof CancellationException)) {
                                setError(throwable);
                            }
                        }

                        @Override
                        public void onRetry(Task<byte[]> task, byte[] result) {
                        }

                        @Override
                        public void onComplete(Task<byte[]> task, byte[] result) {
                            if (result != null) {
                                XLog.d("XLinkCoreSubscribeCombineTask", "do get ticket success: " + ByteUtil.bytesToHex(result));
                                // Cached before subscribing so a later retry can reuse it.
                                SubscribeCombineTask.this.ticket = result;
                                doSubscribe(result);
                            }
                        }
                    })
                    .create();
            getExecutor().getTaskQueue().submit(getTicketTask);
        }
    }

    /**
     * Returns false to stop retrying on a result, a BadPaddingException, the three local session
     * error codes, or retCode 5; anything else, retCode 3 included, is left to the timeout-based
     * decision in RetryUntilTimeoutTask.
     */
    @Override
    public boolean onRetry(Result<XLinkCoreSubscribeResult> result) {
        if (result.result != null) {
            return false;
        }
        if (result.error != null && result.error instanceof BadPaddingException) {
            return false;
        }
        if (result.error != null && result.error instanceof XLinkCoreException) {
            XLinkCoreException e = (XLinkCoreException) result.error;
            if (e.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_SESSION_DECRYPT_FAIL
                    || e.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_SESSION_ENCRYPT_FAIL
                    || e.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_SESSION_INVALID_EMPTY) {
                // session encryption failures are not retried
                return false;
            }

            if(e.getRetCode() == 5) {
                return false;
            }
        }
        return super.onRetry(result);
    }

    public static class SubscribeCombineTaskBuilder extends RetryUntilTimeoutTask.Builder<SubscribeCombineTask, SubscribeCombineTaskBuilder, XLinkCoreSubscribeResult> {
        private XLinkCoreDevice device;

        private SubscribeCombineTaskBuilder() {
            // Both timeouts start at 0 unless the caller sets them through the inherited builder
            // methods.
            setTimeout(0);
            setTotalTimeout(0);
        }

        public SubscribeCombineTaskBuilder setDevice(XLinkCoreDevice device) {
            this.device = device;
            return this;
        }

        public SubscribeCombineTask create() {
            return new SubscribeCombineTask(this);
        }

        /**
         * Returns the same task as create, typed as the raw Task the base builder declares.
         */
        @Override
        public Task build() {
            return create();
        }
    }

    public static SubscribeCombineTaskBuilder newBuilder() {
        return new SubscribeCombineTaskBuilder();
    }
}
