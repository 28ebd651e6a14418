/*
 * Pairs the app with a local device in two steps, each run as its own task on this task's executor
 * queue. execute starts a pairing handshake with the ticket, PIN code and device. A non-null
 * handshake result starts the pairing task, and that task's non-null result becomes this task's
 * result. Any child error other than a CancellationException becomes this task's error, and onStop
 * cancels whichever child is still held.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.task.exception.CancellationException;

public class XLinkLocalPairingCombineTask extends Task<XLinkCorePairingResult> {
    public static final String TAG = "XLinkLocalPairingCombineTask";

    private byte[] ticket;

    private byte[] pinCode;

    private XLinkCoreDevice coreDevice;

    /**
     * Child tasks of the current run, held so that execute and onStop can cancel them; each is
     * null before its step starts and after it is cancelled.
     */
    private XLinkLocalPairingHandshakeTask handshakeTask;

    private XLinkLocalPairingTask pairingTask;

    private XLinkLocalPairingCombineTask(Builder builder) {
        super(builder);
        this.ticket = builder.ticket;
        this.pinCode = builder.pinCode;
        this.coreDevice = builder.coreDevice;
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void execute() throws Exception {
        // A missing device fails the task before any child task is created.
        if (coreDevice == null) {
            setError(new XLinkCoreException("device is null", XLinkErrorCodes.DEVICE_FAIL_DEVICE_NOT_EXIST));
            return;
        }

        // Children left over from an earlier run are cancelled first, so each run starts from a
        // fresh handshake.
        if (handshakeTask != null) {
            handshakeTask.cancel();
            handshakeTask = null;
        }
        if (pairingTask != null) {
            pairingTask.cancel();
            pairingTask = null;
        }
        startHandshake();
    }

    @Override
    public void onStop(Task<XLinkCorePairingResult> task, Result<XLinkCorePairingResult> result) {
        super.onStop(task, result);
        // Children are cancelled on every stop, whether this task finished, failed or was
        // cancelled, and the references are cleared.
        if (handshakeTask != null) {
            handshakeTask.cancel();
            handshakeTask = null;
        }
        if (pairingTask != null) {
            pairingTask.cancel();
            pairingTask = null;
        }
    }

    private void startHandshake() {
        handshakeTask = XLinkLocalPairingHandshakeTask.newBuilder()
                .setTicket(ticket)
                .setPinCode(pinCode)
                .setCoreDevice(coreDevice)
                .setListener(new TaskListener<String>() {
                    @Override
                    public void onStart(Task<String> task) {
                    }

                    @Override
                    public void onRetry(Task<String> task, String result) {

                    }

                    @Override
                    public void onComplete(Task<String> task, String result) {
                        // A null handshake result starts nothing and sets no error.
                        if (result != null) {
                            startPairing();
                        }
                    }

                    @Override
                    public void onError(Task<String> task, Throwable e) {
                        // CancellationException is skipped because this task cancels its own
                        // children in execute and onStop; every other handshake failure fails the
                        // combined task.
                        if (!(e instanceof CancellationException)) {
                            setError(e);
                        }
                    }
                })
                .build();
        // The child runs as a separate task on the same executor's queue, and its listener is its
        // only link back to this task.
        getExecutor().getTaskQueue().submit(handshakeTask);
    }

    private void startPairing() {
        // Only the device goes to the pairing step; the ticket and PIN code are used by the
        // handshake alone.
        pairingTask = XLinkLocalPairingTask.newBuilder()
                .setCoreDevice(coreDevice)
                .setListener(new TaskListener<XLinkCorePairingResult>() {
                    @Override
                    public void onStart(Task<XLinkCorePairingResult> task) {
                    }

                    @Override
                    public void onRetry(Task<XLinkCorePairingResult> task, XLinkCorePairingResult result) {

                    }

                    @Override
                    public void onComplete(Task<XLinkCorePairingResult> task, XLinkCorePairingResult result) {
                        // A null pairing result leaves this task without a result or an error.
                        if (result != null) {
                            setResult(result);
                        }
                    }

                    @Override
                    public void onError(Task<XLinkCorePairingResult> task, Throwable e) {
                        // As with the handshake, cancellations are ignored and any other pairing
                        // failure fails the combined task.
                        if (!(e instanceof CancellationException)) {
                            setError(e);
                        }
                    }
                })
                .build();
        getExecutor().getTaskQueue().submit(pairingTask);
    }

    public byte[] getTicket() {
        return ticket;
    }

    public XLinkCoreDevice getCoreDevice() {
        return coreDevice;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends Task.Builder<XLinkLocalPairingCombineTask, Builder, XLinkCorePairingResult> {

        private byte[] ticket;
        private byte[] pinCode;
        private XLinkCoreDevice coreDevice;

        private Builder() {
            // The combined task is built with timeout 0, while each child task is built with its
            // own builder's settings.
            setTimeout(0);
        }

        public Builder setTicket(byte[] val) {
            ticket = val;
            return this;
        }

        public Builder setPinCode(byte[] val) {
            pinCode = val;
            return this;
        }

        public Builder setCoreDevice(XLinkCoreDevice val) {
            coreDevice = val;
            return this;
        }

        @Override
        public XLinkLocalPairingCombineTask build() {
            return new XLinkLocalPairingCombineTask(this);
        }
    }
}
