/*
 * Sends a list of data points to a device over MQTT inside the device's local session and waits
 * for the matching result packet. The builder collects the points and a default timeout, and the
 * constructor reserves one message id for the task. onStart finishes at once when there is nothing
 * to send. Otherwise buildRequest packs all points into one encrypted, ack-required packet and
 * publishes it on the session's set topic, getSubscribeTopic names the matching result topic, and
 * handleResponse settles the task from a reply carrying the same id. getCipher hands out an AES
 * cipher keyed from the device's local session key.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.crypto.AesHelper;
import cn.aldevia.sdk.core.java.local.packet.ExtendedPacket;
import cn.aldevia.sdk.core.java.local.packet.ExtendedPacketEncoder;
import cn.aldevia.sdk.core.java.local.packet.SimpleResultPacket;
import cn.aldevia.sdk.core.java.local.packet.SimpleResultPacketDecoder;
import cn.aldevia.sdk.core.java.mqtt.MqttRequestTask;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.SessionManager;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DataPointSetTask extends EncryptedMqttTask<XLinkCoreDevice> {
    private int messageId;
    private List<XLinkCoreDataPoint> dataPoints;

    /**
     * The key is rebuilt on every call: the device MAC is turned into hex, the local session key
     * stored for it is looked up in SessionManager, and its MD5 digest is the AES key. A changed
     * session key therefore applies to the next encrypt or decrypt.
     */
    private PayloadCipher cipher = new PayloadCipher() {
        @Override
        public byte[] decrypt(byte[] encrypted) {
            return AesHelper.decrypt(encrypted, ByteUtil.digestMD5(SessionManager.getInstance().getLocalSessionKey(ByteUtil.bytesToHex(getDevice().getMac()))));
        }

        @Override
        public byte[] encrypt(byte[] src) {
            return AesHelper.encrypt(src, ByteUtil.digestMD5(SessionManager.getInstance().getLocalSessionKey(ByteUtil.bytesToHex(getDevice().getMac()))));
        }
    };

    private DataPointSetTask(Builder builder) {
        super(builder);
        dataPoints = builder.dataPoints;
        // The id is taken once and kept for the task's life, so every request this task builds
        // carries the same id and handleResponse checks replies against it.
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    public void onStart(Task<XLinkCoreDevice> task) {
        super.onStart(task);
        // A null or empty list means there is nothing to set, so the task succeeds with the device
        // right after the superclass start.
        if (dataPoints == null || dataPoints.size() == 0) {
            setResult(getDevice());
        }
    }

    @Override
    protected MqttRequestTask.MqttRequest buildRequest() {
        // Without a session id there is no topic to publish on, so the task fails with
        // ERROR_LOCAL_SESSION_INVALID_EMPTY and no request is returned.
        if (getDevice().getLocalSession() == null || StringUtil.isEmpty(getDevice().getLocalSession().getSessionId())) {
            setError(new XLinkCoreException("local session is empty", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_INVALID_EMPTY));
            return null;
        }
        byte[] dataPointsBytes = encodeDataPoints(dataPoints);
        int timestamp = (int) System.currentTimeMillis();

        // The id is narrowed to 16 bits for the wire, for example 40000 goes out as the short
        // value -25536.
        ExtendedPacket packet = ExtendedPacket.builder()
                .setMsgType(ProtocolConstant.PACKET_TYPE_LOCAL_DATA_POINT_SET)
                .setMsgId((short) messageId)
                .setTimestamp(timestamp)
                .setAckRequired(true)
                .setEncrypted(true)
                .setPayload(dataPointsBytes)
                .build();
        byte[] packetBytes = ExtendedPacketEncoder.encode(packet);

        MqttRequestTask.MqttRequest request = new MqttRequestTask.MqttRequest();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        // The session id replaces the placeholder, so the request only reaches the device bound to
        // this local session.
        request.topic = ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set", getDevice().getLocalSession().getSessionId());
        request.payload = packetBytes;
        return request;
    }

    @Override
    protected String getSubscribeTopic() {
        // Same empty-session check as buildRequest, failing the task and returning no topic.
        if (getDevice().getLocalSession() == null || StringUtil.isEmpty(getDevice().getLocalSession().getSessionId())) {
            setError(new XLinkCoreException("local session is empty", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_INVALID_EMPTY));
            return null;
        }
        return ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set/result", getDevice().getLocalSession().getSessionId());
    }

    @Override
    protected void handleResponse(byte[] payloadBytes) {
        SimpleResultPacket packet = SimpleResultPacketDecoder.decode(payloadBytes);
        // 协议里 messageId 无符号，解析出来的是有符号值
        if ((packet.messageId & 0xFFFF) != messageId) {
            return;
        }
        if (packet.isOk()) {
            setResult(getDevice());
        } else {
            // The device's status code travels with the error, so callers can tell why the set was
            // refused.
            setError(new XLinkCoreException("SetResponsePacket is invalid", XLinkCoreErrorCode.ERROR_LOCAL_SET_DATA_POINT_FAIL, packet.status));
        }
    }

    /**
     * Serialises each point with toBytes and sums the lengths, then copies the pieces into one
     * buffer in list order. Points of 3 and 5 bytes give an 8-byte array, and a null or empty list
     * gives a zero-length array.
     */
    private static byte[] encodeDataPoints(List<XLinkCoreDataPoint> dataPoints) {
        if (dataPoints == null || dataPoints.size() == 0) {
            return new byte[0];
        }
        List<byte[]> dataPointsBytesList = new ArrayList<>(dataPoints.size());
        int totalSize = 0;
        for (XLinkCoreDataPoint dataPoint : dataPoints) {
            byte[] dataPointBytes = dataPoint.toBytes();
            dataPointsBytesList.add(dataPointBytes);
            totalSize += dataPointBytes.length;
        }
        // Sized to the exact total, so the backing array has no slack bytes.
        ByteBuffer buffer = ByteBuffer.allocate(totalSize);
        for (byte[] dataPointBytes : dataPointsBytesList) {
            buffer.put(dataPointBytes);
        }
        return buffer.array();
    }

    @Override
    protected PayloadCipher getCipher() {
        return cipher;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends EncryptedMqttTask.Builder<DataPointSetTask, Builder, XLinkCoreDevice> {
        private List<XLinkCoreDataPoint> dataPoints;

        private Builder() {
            // Default timeout for this task, which callers can still change through the inherited
            // setter.
            setTimeout(5000);
        }

        public Builder setDataPoints(List<XLinkCoreDataPoint> dataPoints) {
            // The caller's list reference is kept, and it is only encoded when buildRequest runs,
            // so changes made before then end up in the payload.
            this.dataPoints = dataPoints;
            return this;
        }

        public DataPointSetTask createTask() {
            return new DataPointSetTask(this);
        }

        @Override
        public Task build() {
            return createTask();
        }
    }
}
