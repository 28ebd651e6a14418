/*
 * Sends a sub code to a device over plain UDP rather than MQTT and waits for its answer. onStart
 * checks that a pin code, a target IP and a sub code are present and registers a UDP listener with
 * the shared UDP server manager. execute takes a fresh message id, serialises a TlvSendSubCode
 * packet, puts it behind the default header and sends it to the device port at the target IP. The
 * listener completes the task when a send-sub-code result with matching id arrives, and onStop
 * removes the listener.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.PacketManager;
import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.model.local.TlvSendSubCode;
import cn.aldevia.sdk.core.java.packet.tlv.TlvSendSubKeyResult;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpDataListener;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpServerManager;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkLocalSendSubCodeTask extends Task<Boolean> {

    public static final String TAG = "XLinkLocalSendSubkeyTask";

    /**
     * Created in onStart and removed in onStop; the null check keeps onStart from registering a
     * second listener if it runs again.
     */
    private SendSubCodeDataListener dataListener;
    /**
     * Written by execute and read by the listener when a UDP result arrives, to tie the reply to
     * the latest send.
     */
    private short msgId;

    private XLinkLocalSendSubCodeTask(Task.Builder builder) {
        super(builder);
    }

    @Override
    public String getTaskName() {
        return TAG;
    }


    @Override
    public void onStart(Task<Boolean> task) {
        super.onStart(task);
        Builder builder = (Builder) getBuilder();
        // The builder defaults pinCode and ignores empty values in setPinCode, so this check
        // mostly catches a missing target IP or sub code; on failure the listener is never
        // registered.
        if (ByteUtil.isEmpty(builder.pinCode) || StringUtil.isEmpty(builder.targetIp)
                || ByteUtil.isEmpty(builder.subCode)) {
            setError(new XLinkCoreException(XLinkErrorCodes.PARAMS_NOT_EXIST));
            return;
        }
        if (dataListener == null) {
            dataListener = new SendSubCodeDataListener();
            XLinkUdpServerManager.getInstance().addUdpDataListener(dataListener);
        }
    }

    public void execute() throws Exception {

        Builder builder = (Builder) getBuilder();

        // Each call takes a new id, so a result answering an earlier send no longer matches once
        // execute runs again.
        msgId = XLinkUdpServerManager.getInstance().getNewMsgId();
        XLog.d(TAG, null, new Object[]{"send subCode using pinCode"});
        // setMsgId also makes the msgId bytes the verified (random) text
        TlvSendSubCode subCodePacket = new TlvSendSubCode()
                .setMsgId(msgId)
                .setPinCode(builder.pinCode)             //默认为magic
                .setSubCode(builder.subCode)
                .setExpiredTime(builder.expiredTime);

        byte[] encryptData = ModelActionManager.packetModel2Bytes(subCodePacket);
        // The header is built for the payload length, and the payload is written right after it
        // into the same buffer.
        ByteBuffer byteBuffer = PacketManager.getInstance().packetDefaultXlinkHeader(encryptData.length, null);

        byteBuffer.put(encryptData);

        // Sent unicast to the target IP on the fixed device port, not broadcast.
        XLinkUdpServerManager.getInstance().sendUdpMessage(builder.targetIp, XLinkUdpServerManager.UDP_BROADCAST_TO_DEVICE_PORT, byteBuffer.array());
    }

    @Override
    public void onStop(Task<Boolean> task, Result<Boolean> lastResult) {
        super.onStop(task, lastResult);
        // The listener is removed whatever the outcome, so a result arriving after the task ends
        // is not delivered to it.
        XLinkUdpServerManager.getInstance().removeUdpDataListener(dataListener);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends Task.Builder<XLinkLocalSendSubCodeTask, Builder, Boolean> {
        private String targetIp;
        /**
         * Defaults to the protocol magic constant; setPinCode keeps this default when given null
         * or an empty array.
         */
        private byte[] pinCode = ProtocolConstant.XLINK_MAGIC;
        private byte[] subCode;
        private short expiredTime;

        /* package */ Builder() {
            // The timeout defaults to the core config's local request timeout.
            setTimeout(XLinkCoreConfig.getInstance().getLocalRequestTimeout());
        }

        public Builder setTargetIp(@NotNull String targetIp) {
            this.targetIp = targetIp;
            return this;
        }

        public Builder setPinCode(@Nullable byte[] pinCode) {
            // An empty or null pin code leaves the current value in place instead of clearing it.
            if (!ByteUtil.isEmpty(pinCode)) {
                this.pinCode = pinCode;
            }
            return this;
        }

        public Builder setSubCode(@NotNull byte[] subCode) {
            this.subCode = subCode;
            return this;
        }

        public Builder setExpiredTime(short expiredTime) {
            this.expiredTime = expiredTime;
            return this;
        }

        @Override
        public XLinkLocalSendSubCodeTask build() {
            return new XLinkLocalSendSubCodeTask(this);
        }
    }

    private class SendSubCodeDataListener implements XLinkUdpDataListener {

        @Override
        public boolean handleUdpData(short packetType, @NotNull String targetIp, int targetPort, @NotNull Object result) {
            // Any other packet type is ignored by this listener.
            if (packetType == ProtocolConstant.XLINK_PACKET_TYPE_LOCAL_SEND_SUBCODE_RESULT) {
                // The reply is matched by comparing its length field with msgId; a result that
                // does not match leaves the task waiting.
                TlvSendSubKeyResult sendSubKeyResult = (TlvSendSubKeyResult) result;
                //判断返回的msgId是否相同
                if (sendSubKeyResult.length == msgId) {
                    if (sendSubKeyResult.isSuccess()) {
                        setResult(true);
                    } else {
                        // A failing resultFlag is mapped, with the fixed values 6 and 6, into an
                        // SDK error code.
                        int errorCode = XLinkErrorCodeHelper.generateErrorCode(
                                6,
                                (short) 6,
                                (short) sendSubKeyResult.resultFlag);
                        setError(new XLinkCoreException("send subcode to device fail", errorCode));
                    }
                }
            }
            // Returns false in every case, whether or not the reply was handled here.
            return false;
        }
    }

}
