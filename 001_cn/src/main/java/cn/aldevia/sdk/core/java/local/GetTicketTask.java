/*
 * Requests data of a chosen type from a device over the local session and returns the raw bytes.
 * buildRequest publishes a record packet holding command, message id, type and timestamp on the
 * session's ticket/get topic, and getSubscribeTopic names ticket/get/result. Payloads are
 * AES-encrypted with the MD5 digest of the session key found by the device MAC in hex. A
 * successful reply whose sequence matches the message id yields its data. A failure code becomes
 * an error, and onRetry refuses to retry when the session is missing.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.crypto.AesHelper;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.SessionManager;
import cn.aldevia.sdk.core.java.local.packet.RecordPacket;
import cn.aldevia.sdk.core.java.local.packet.RecordPacketEncoder;
import cn.aldevia.sdk.core.java.local.packet.ResultDataPacket;
import cn.aldevia.sdk.core.java.local.packet.ResultDataPacketDecoder;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

/**
 *
 * Local get ticket task
 */

public class GetTicketTask extends EncryptedMqttTask<byte[]> {

    /**
     * The session key is looked up on each call rather than cached, so the current key for the
     * device MAC is always used.
     */
    private PayloadCipher cipher = new PayloadCipher() {
        @Override
        public byte[] decrypt(byte[] payload) {
            return AesHelper.decrypt(payload, ByteUtil.digestMD5(SessionManager.getInstance().getLocalSessionKey(ByteUtil.bytesToHex(getDevice().getMac()))));
        }

        @Override
        public byte[] encrypt(byte[] payload) {
            return AesHelper.encrypt(payload, ByteUtil.digestMD5(SessionManager.getInstance().getLocalSessionKey(ByteUtil.bytesToHex(getDevice().getMac()))));
        }
    };

    private byte ticketType;
    private int messageId;

    private GetTicketTask(Builder builder) {
        super(builder);
        // The type comes from the builder's public field and is 0 when the caller never set it,
        // the default for a Java byte.
        this.ticketType = builder.ticketType;
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    protected MqttRequest buildRequest() {
        // No session id means no topic, so the task fails with a session error and no request is
        // built.
        if (getDevice().getLocalSession() == null || StringUtil.isEmpty(getDevice().getLocalSession().getSessionId())) {
            setError(new XLinkCoreException("local session is empty", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_INVALID_EMPTY));
            return null;
        }

        byte[] payload = RecordPacketEncoder.encode(
                RecordPacket.builder()
                        .setCommand(ProtocolConstant.PACKET_TYPE_LOCAL_TICKET_GET)
                        .setMessageId((short) messageId)
                        .setTicketType(ticketType)
                        .setTimestamp((int) System.currentTimeMillis())
                        .build()
        );

        MqttRequest request = new MqttRequest();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;



        request.topic = ProtocolConstant.buildSessionTopic(
                "$xlink/device/{session_id}/ticket/get",
                getDevice().getLocalSession().getSessionId()
        );
        request.payload = payload;
        return request;
    }

    @Override
    protected String getSubscribeTopic() {
        if (getDevice().getLocalSession() == null || StringUtil.isEmpty(getDevice().getLocalSession().getSessionId())) {
            setError(new XLinkCoreException("local session is empty", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_INVALID_EMPTY));
            return null;
        }
        return ProtocolConstant.buildSessionTopic(
                "$xlink/device/{session_id}/ticket/get/result",
                getDevice().getLocalSession().getSessionId()
        );
    }

    @Override
    protected void handleResponse(byte[] data) {
        // An empty or null reply is only logged. No result or error is set, so the task's state is
        // left as it was.
        if (data == null || data.length <= 0){
            XLog.d("XLinkLocalGetTicketTask", "response data is null or empty");
            return;
        }
        ResultDataPacket packet = ResultDataPacketDecoder.decode(data);
        // The message id was sent as a short, so the reply's sequence is compared after masking to
        // 16 bits.
        if ((packet.sequence & 0xffff) != messageId) return;
        if (packet.isSuccess()) {
            XLog.d("XLinkLocalGetTicketTask", "get ticket success: device=" + ByteUtil.bytesToHex(getDevice().getMac()));
            setResult(packet.data);
        } else {
            XLog.d("XLinkLocalGetTicketTask","get ticket fail");
            // The device's failure code is carried on the error so callers can tell failure
            // reasons apart.
            setError(new XLinkCoreException("GetResponsePacket is invalid",
                    XLinkCoreErrorCode.ERROR_LOCAL_GET_TICKET_FAIL, packet.code));
        }
    }

    @Override
    public boolean onRetry(Result<byte[]> result) {
        // A missing session returns false, so it is never retried; every other result defers to
        // the parent's retry rule.
        if (result != null && result.error != null) {
            if (result.error instanceof XLinkCoreException && ((XLinkCoreException) result.error).getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_SESSION_INVALID_EMPTY) {
                return false;
            }
        }
        //如果设备没有响应会不断重试，查找原因
        boolean retry =  super.onRetry(result);
        // Past ten retries the decision is unchanged; only an error log and the error's stack
        // trace are added.
        if (getCurrentRetryCount() > 10){
            XLog.e("XLinkLocalGetTicketTask", "[error!!] get ticket is retry more than 10 times? something must be wrong.");
            if (result != null && result.error != null){
                result.error.printStackTrace();
            }
        }
        return retry;
    }

    @Override
    protected PayloadCipher getCipher() {
        return cipher;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends EncryptedMqttTask.Builder<GetTicketTask, Builder, byte[]> {

        /**
         * Set directly by callers; the builder has no setter for it.
         */
        public byte ticketType;

        private Builder() {
        }

        @Override
        public GetTicketTask create() {
            return new GetTicketTask(this);
        }

        public Task build() {
            return create();
        }
    }
}
