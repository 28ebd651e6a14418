/*
 * Requests a ticket of a given type from a device over its local session and returns the raw
 * ticket bytes. The request and result topics are built from the session id of the core device's
 * tag. The encrypted parent encrypts and decrypts with the session key, and replies whose message
 * id differs from this task's are ignored. A reply with an OK status yields its payload; any other
 * status fails the task with an error code built from that status. An empty session id fails the
 * task, and that error is not retried.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.model.codec.GetTicketRequestCodec;
import cn.aldevia.sdk.core.java.model.codec.SizedPayloadCodec;
import cn.aldevia.sdk.core.java.model.local.GetTicketRequestPacket;
import cn.aldevia.sdk.core.java.model.local.ResultPacket;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import org.jetbrains.annotations.Nullable;

public class XLinkLocalGetTicketTask extends XLinkLocalEncryptMQTTTask<byte[]> {

    private static final String LOG_TAG = "XLinkLocalGetTicketTask";
    /**
     * Assigned in the constructor from the default task config. It is narrowed to short in the
     * request and matched against the reply as an unsigned 16-bit value.
     */
    private int messageId;
    // 获取的票据类型
    private byte ticketType;

    private XLinkLocalGetTicketTask(XLinkLocalGetTicketTask.Builder builder) {
        super(builder);
        // The ticket type comes from the builder and is 0 when setTicketType is never called.
        ticketType = builder.ticketType;
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    public String getTaskName() {
        return LOG_TAG;
    }

    @Override
    protected XLinkMQTTRepReqTask.Request buildRequest() {
        String sessionId = CoreDeviceHelper.getSessionId(getCoreDevice().getDeviceTag());
        if (StringUtil.isEmpty(sessionId)) {
            setError(new XLinkCoreException("local session is empty", XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST));
            return null;
        }
        // The packet carries the message id, the requested ticket type and the current time in
        // milliseconds narrowed to int.
        GetTicketRequestPacket requestPacket = GetTicketRequestPacket.newBuilder()
                .setPacketType(ProtocolConstant.PACKET_TYPE_LOCAL_TICKET_GET)
                .setMsgId((short) messageId)
                .setTicketType(ticketType)
                .setTimestamp((int) System.currentTimeMillis())
                .build();
        byte[] encodeBytes = GetTicketRequestCodec.encode(requestPacket);
        String requestTopic = ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get", sessionId);
        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = requestTopic;
        request.payload = encodeBytes;
        return request;
    }

    @Override
    protected String provideTopic() {
        String sessionId = CoreDeviceHelper.getSessionId(getCoreDevice().getDeviceTag());
        if (StringUtil.isEmpty(sessionId)) {
            setError(new XLinkCoreException("local session is empty", XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST));
            return null;
        }
        return ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/ticket/get/result", sessionId);
    }

    @Override
    protected void handleResponse(byte[] payload) {
        // A null or empty reply is only logged. No result or error is set, so this payload does
        // not finish the task.
        if (payload == null || payload.length <= 0) {
            XLog.d(LOG_TAG, "response data is null or empty");
            return;
        }
        ResultPacket responsePacket = SizedPayloadCodec.decode(payload);
        // A reply whose unsigned id differs is skipped; for example, a msgId of -2 reads as 65534
        // and matches only a messageId of 65534.
        if ((responsePacket.msgId & 0xFFFF) != messageId) {
            return;
        }
        if (responsePacket.isStatusOk()) {
            XLog.d(LOG_TAG, "get ticket success: device=" + ByteUtil.bytesToHex(getCoreDevice().getMac()));
            // The result is the payload array of the decoded reply, i.e. the ticket bytes.
            setResult(responsePacket.payload);
        } else {
            // The failing status is placed in the error code after the fixed values 1 and 17.
            int errorCode = XLinkErrorCodeHelper.generateErrorCode(1, (short) 17, (short) responsePacket.status);
            XLog.d(LOG_TAG, "get ticket fail");
            setError(new XLinkCoreException("GetTicketResponsePacket is invalid", errorCode));
        }
    }


    /**
     * 本地会话为空时不再重试
     */
    @Override
    public boolean onRetry(Task.Result<byte[]> result) {
        // Only an XLinkCoreException carrying the session-missing code stops retrying here. Every
        // other result goes to the parent, which also declines session and encryption errors.
        if (result != null
                && result.error != null
                && result.error instanceof XLinkCoreException
                && ((XLinkCoreException) result.error).getErrorCode() == XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST)
            return false;
        return super.onRetry(result);
    }

    public int getMsgId() {
        return messageId;
    }

    @Override
    protected @Nullable
    byte[] getEncryptKey() {
        return CoreDeviceHelper.getSessionKey(getCoreDevice().getDeviceTag());
    }

    public static XLinkLocalGetTicketTask.Builder newBuilder() {
        return new XLinkLocalGetTicketTask.Builder();
    }

    @SuppressWarnings("unchecked")
    public static class Builder extends XLinkLocalEncryptMQTTTask.Builder<XLinkLocalGetTicketTask, XLinkLocalGetTicketTask.Builder, byte[]> {
        /**
         * Public and also settable through setTicketType; the task constructor copies it once.
         */
        public byte ticketType;

        private Builder() {
        }

        public XLinkLocalGetTicketTask.Builder setTicketType(byte ticketType) {
            this.ticketType = ticketType;
            return this;
        }

        @Override
        public XLinkLocalGetTicketTask build() {
            return new XLinkLocalGetTicketTask(this);
        }
    }
}
