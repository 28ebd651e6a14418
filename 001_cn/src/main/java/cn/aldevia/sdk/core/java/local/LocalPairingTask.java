/*
 * Runs the local pairing handshake with a device over MQTT. buildRequest first has the device
 * prepare for pairing, then sends a small packet that carries only this task's message id and the
 * pairing type, on the topic for the device's pairing handshake session. getSubscribeTopic names
 * the matching result topic. On a successful status, handleResponse stores the pairing id and
 * signature in the device's pairing session and completes with a pairing result. Otherwise it
 * fails with the packet's code, and onRetry stops retrying for one code. The cipher is keyed from
 * the handshake secret key, so that handshake session must already exist.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.crypto.AesHelper;
import cn.aldevia.sdk.core.java.local.packet.AckPacket;
import cn.aldevia.sdk.core.java.local.packet.AckPacketEncoder;
import cn.aldevia.sdk.core.java.local.packet.StatusPacket;
import cn.aldevia.sdk.core.java.local.packet.StatusPacketParser;
import cn.aldevia.sdk.core.java.mqtt.MqttRequestTask;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

public class LocalPairingTask extends EncryptedMqttTask<XLinkCorePairingResult> {
    private int messageId;

    /**
     * The key is the MD5 digest of the device's current pairing handshake secret key, recomputed
     * on every call.
     */
    private PayloadCipher cipher = new PayloadCipher() {
        @Override
        public byte[] decrypt(byte[] encrypted) {
            return AesHelper.decrypt(encrypted, ByteUtil.digestMD5(getDevice().getPairingHandshakeSession().getPairingHandshakeSecretKey()));
        }

        @Override
        public byte[] encrypt(byte[] src) {
            return AesHelper.encrypt(src, ByteUtil.digestMD5(getDevice().getPairingHandshakeSession().getPairingHandshakeSecretKey()));
        }
    };

    private LocalPairingTask(Builder builder) {
        super(builder);
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    protected MqttRequestTask.MqttRequest buildRequest() {
        AckPacket packet = buildHandshakePacket();
        // A failed preparation has already set the error, so no packet is built or sent.
        if (packet == null) {
            return null;
        }
        byte[] packetBytes = AckPacketEncoder.encode(packet);

        MqttRequestTask.MqttRequest request = new MqttRequestTask.MqttRequest();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        // The handshake session id replaces the placeholder and ties the request to this pairing
        // attempt.
        request.topic = ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing", getDevice().getPairingHandshakeSession().getPairingHandshakeSessionId());
        request.payload = packetBytes;
        return request;
    }

    /**
     * Any exception from the device's preparation is caught and logged, then recorded as
     * ERROR_LOCAL_PAIRING_FAIL with the cause attached. It returns false so that buildRequest
     * sends nothing.
     */
    private boolean preparePairing() {
        try {
            getDevice().prepareForPairing();
            XLog.d("XLinkLocalPairingTask", "prepareForPairing:" + getDevice().getPairingSession());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setError(new XLinkCoreException("prepare for pairing fail", XLinkCoreErrorCode.ERROR_LOCAL_PAIRING_FAIL, e));
            return false;
        }
    }

    private AckPacket buildHandshakePacket() {
        if (preparePairing()) {
            // The packet has an id and a type but no payload; the id is narrowed to 16 bits.
            AckPacket packet = AckPacket.newBuilder()
                    .setMsgId((short) messageId)
                    .setMsgType(ProtocolConstant.PACKET_TYPE_LOCAL_PAIRING)
                    .build();
            return packet;
        }
        return null;
    }

    @Override
    protected String getSubscribeTopic() {
        return ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing/result", getDevice().getPairingHandshakeSession().getPairingHandshakeSessionId());
    }

    @Override
    protected void handleResponse(byte[] payloadBytes) {
        StatusPacket packet = StatusPacketParser.parse(payloadBytes);
        if (packet.isSuccess()) {
            // The device's pairing session is updated before the result is set, so later work on
            // the device sees the pairing id and signature from this reply.
            getDevice().getPairingSession().setPairingId(packet.pairingId);
            getDevice().getPairingSession().setPairingSignature(packet.data);
            setResult(buildResult(packet));
            XLog.d("XLinkLocalPairingTask", "prepareForPairing onResponse:" + getDevice().getPairingSession());
        } else {
            // The packet's code is passed with the error; onRetry checks the exception's retCode.
            setError(new XLinkCoreException("SessionHandshakeResponsePacket is invalid", XLinkCoreErrorCode.ERROR_LOCAL_OPEN_SESSION_FAIL, packet.code));
        }
    }

    @Override
    protected PayloadCipher getCipher() {
        return cipher;
    }

    @Override
    public boolean onRetry(Task.Result<XLinkCorePairingResult> result) {
        // Only an XLinkCoreException whose retCode is 1 ends retries here; any other error, or
        // none, falls through to the superclass decision.
        if (result.error != null && result.error instanceof XLinkCoreException) {
            int retCode = ((XLinkCoreException) result.error).retCode;
            if (retCode == 1) {
                // retCode 为 1 表示配对次数已达上限，不再重试
                XLog.d("XLinkLocalPairingTask", "pairing reach limit");
                return false;
            }
        }
        return super.onRetry(result);
    }

    private XLinkCorePairingResult buildResult(StatusPacket packet) {
        // The code goes both to the constructor and to setResult. The pairing id and signature
        // match those just stored on the device.
        XLinkCorePairingResult result = new XLinkCorePairingResult(packet.code);
        result.setPairingId(packet.pairingId);
        result.setResult(packet.code);
        result.setPairingSignature(packet.data);
        return result;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends EncryptedMqttTask.Builder<LocalPairingTask, Builder, XLinkCorePairingResult> {
        private Builder() {
        }

        public LocalPairingTask createTask() {
            return new LocalPairingTask(this);
        }

        @Override
        public Task build() {
            return createTask();
        }
    }

}
