/*
 * Runs pairing as two chained subtasks submitted to this task's executor queue. The pairing
 * handshake comes first; a non-null token then starts a LocalPairingTask, and that task's result
 * becomes this task's result. Errors from either subtask become this task's error, except
 * cancellations. The advertiser is acquired in onStart and released in onStop, and onStop cancels
 * whichever subtask is still referenced.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.advertise.XLinkAdvertiser;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.exception.CancellationException;

/**
 * Desc: 配网任务
 * 该任务主要包含两个子任务，
 * 一是通过ticket/pincode进行配网认证 {@link PairingHandshakeTask}
 * 二是获取配网结果 {@link LocalPairingTask}
 */
public class PairingTask extends Task<XLinkCorePairingResult> {
    private byte[] ticket;
    private short pinCode;
    private XLinkCoreDevice device;
    /**
     * The two subtask references are kept so that execute and onStop can cancel them. Each is set
     * only when its subtask is created.
     */
    private PairingHandshakeTask handshakeTask;
    private LocalPairingTask pairResultTask;

    private PairingTask(PairingTaskBuilder builder) {
        super(builder);
        this.ticket = builder.ticket;
        this.pinCode = builder.pinCode;
        this.device = builder.device;
    }

    /**
     * A null device fails at once. Otherwise any subtasks left from an earlier run are cancelled
     * before a new handshake starts.
     */
    public void execute() {
        if (device == null) {
            setError(new XLinkCoreException("device is null", XLinkCoreErrorCode.ERROR_LOCAL_PAIRING_INVALID_PARAM));
            return;
        }
        if (handshakeTask != null) {
            handshakeTask.cancel();
            handshakeTask = null;
        }
        if (pairResultTask != null) {
            pairResultTask.cancel();
            pairResultTask = null;
        }
        startHandshake();
    }

    @Override
    public void onStart(Task<XLinkCorePairingResult> task) {
        super.onStart(task);
        // Paired with release() in onStop, so every started task should also stop.
        XLinkAdvertiser.getInstance().acquire();
    }

    @Override
    public void onStop(Task<XLinkCorePairingResult> task, Result<XLinkCorePairingResult> result) {
        super.onStop(task, result);
        // Subtasks cancelled here report errors that the listeners drop when they are
        // CancellationException, so they do not overwrite this task's result.
        if (handshakeTask != null) {
            handshakeTask.cancel();
            handshakeTask = null;
        }
        if (pairResultTask != null) {
            pairResultTask.cancel();
            pairResultTask = null;
        }
        XLinkAdvertiser.getInstance().release();
    }

    private void startHandshake() {
        handshakeTask = PairingHandshakeTask.newBuilder()
                .setTicket(ticket)
                .setPinCode(pinCode)
                .setDevice(device)
                .setListener(new TaskListener<String>() {
                    @Override
                    public void onStart(Task<String> task) {
                        // 无需处理
                    }

                    @Override
                    public void onComplete(Task<String> task, String s) {
                        handleComplete(task, s);
                    }

                    @Override
                    public void onError(Task<String> task, Throwable throwable) {
                        // A cancelled handshake is ignored; any other failure ends the whole
                        // pairing with the handshake's error.
                        if (!(throwable instanceof CancellationException)) {
                            setError(throwable);
                        }
                    }

                    @Override
                    public void onRetry(Task<String> task, String s) {
                        // ignore
                    }

                    private void handleComplete(Task<String> task, String result) {
                        // A null token starts no pairing and sets no error, so this path leaves
                        // the task without an outcome.
                        if (result != null) {
                            startPairing();
                        }
                    }
                })
                .create();
        // The handshake is submitted to the executor queue, not run inline, so execute returns
        // before it completes.
        getExecutor().getTaskQueue().submit(handshakeTask);
    }

    private void startPairing() {
        pairResultTask = LocalPairingTask.newBuilder()
                .setDevice(device)
                .setListener(new TaskListener<XLinkCorePairingResult>() {
                    @Override
                    public void onStart(Task<XLinkCorePairingResult> task) {

                    }

                    @Override
                    public void onComplete(Task<XLinkCorePairingResult> task, XLinkCorePairingResult s) {
                        handleComplete(task, s);
                    }

                    @Override
                    public void onError(Task<XLinkCorePairingResult> task, Throwable throwable) {
                        // As with the handshake, only errors that are not cancellations are passed
                        // on.
                        if (!(throwable instanceof CancellationException)) {
                            setError(throwable);
                        }
                    }

                    @Override
                    public void onRetry(Task<XLinkCorePairingResult> task, XLinkCorePairingResult s) {
                        // ignore
                    }

                    private void handleComplete(Task<XLinkCorePairingResult> task, XLinkCorePairingResult result) {
                        // Only a non-null pairing result completes this task; a null result leaves
                        // it without an outcome.
                        if (result != null) {
                            setResult(result);
                        }
                    }
                }).createTask();
        getExecutor().getTaskQueue().submit(pairResultTask);
    }

    /**
     * Ticket and pin are passed unchanged to PairingHandshakeTask, where a null or empty ticket
     * and a pin of 0 mean "not sent".
     */
    public static class PairingTaskBuilder extends Task.Builder<PairingTask, PairingTaskBuilder, XLinkCorePairingResult> {
        private byte[] ticket;
        private short pinCode;
        private XLinkCoreDevice device;

        private PairingTaskBuilder() {
            this.setTimeout(0);
        }

        public PairingTaskBuilder setTicket(byte[] ticket) {
            this.ticket = ticket;
            return this;
        }

        public PairingTaskBuilder setPinCode(short pinCode) {
            this.pinCode = pinCode;
            return this;
        }

        public PairingTaskBuilder setDevice(XLinkCoreDevice device) {
            this.device = device;
            return this;
        }

        public PairingTask create() {
            return new PairingTask(this);
        }

        public Task build() {
            return create();
        }
    }

    /**
     * This is the device given to the builder. It may be null, in which case execute fails.
     */
    public XLinkCoreDevice getDevice() {
        return device;
    }

    public static PairingTaskBuilder builder() {
        return new PairingTaskBuilder();
    }
}
