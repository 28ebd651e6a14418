/*
 * Fetches a device's data points over the local MQTT session. buildRequest encodes a flagged value
 * packet carrying this task's message id and publishes it on the session's datapoint/get topic,
 * while getSubscribeTopic names the matching result topic. Payloads pass through an AES cipher
 * whose key is the MD5 digest of the local session key, looked up by the device MAC in hex.
 * handleResponse drops replies with another message id, and parseDataPoints turns a plain reply
 * body into index/type/value entries.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.crypto.AesHelper;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.SessionManager;
import cn.aldevia.sdk.core.java.local.packet.FlaggedDataPacket;
import cn.aldevia.sdk.core.java.local.packet.FlaggedDataPacketDecoder;
import cn.aldevia.sdk.core.java.local.packet.ValuePacket;
import cn.aldevia.sdk.core.java.local.packet.ValuePacketEncoder;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Local get datapoints task
 */

public class GetDataPointsTask extends EncryptedMqttTask<List<XLinkCoreDataPoint>> {
    /**
     * The session key is looked up on every encrypt and decrypt rather than cached, so a key
     * replaced in SessionManager is picked up by the next call of this task.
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
    private int messageId;

    private GetDataPointsTask(Builder builder) {
        super(builder);
        // Taken once at construction; the same value is sent in the request and compared, masked
        // to 16 bits, against every reply on the result topic.
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    protected MqttRequest buildRequest() {
        // Without a session id there is no topic to publish on, so the error is set and null is
        // returned instead of a request.
        if (getDevice().getLocalSession() == null || StringUtil.isEmpty(getDevice().getLocalSession().getSessionId())) {
            setError(new XLinkCoreException("local session is empty", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_INVALID_EMPTY));
            return null;
        }

        // The message id is cast to short, so only its low 16 bits travel in the packet.
        byte[] payload = ValuePacketEncoder.encode(ValuePacket.builder()
                .setCommand(ProtocolConstant.PACKET_TYPE_LOCAL_DATA_POINT_GET)
                .setFlag(true)
                .setTimestamp((int) System.currentTimeMillis())
                .setMessageId((short) messageId)
                .build());

        MqttRequest request = new MqttRequest();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;

        request.topic = ProtocolConstant.buildSessionTopic(
                "$xlink/device/{session_id}/datapoint/get",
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
                "$xlink/device/{session_id}/datapoint/get/result",
                getDevice().getLocalSession().getSessionId()
        );
    }

    @Override
    protected void handleResponse(byte[] data) {
        FlaggedDataPacket packet = FlaggedDataPacketDecoder.decode(data);
        // Other requests' replies arrive on the same topic. The mask turns a negative short back
        // into its unsigned value, e.g. -1 becomes 65535, before comparing with the int id.
        if ((packet.messageId & 0xffff) != messageId) return;
        // A non-plain packet fails the task, and its mode is carried on the error.
        if (packet.isPlain()) {
            List<XLinkCoreDataPoint> datapoints = new ArrayList<>();
            // A plain reply with no body still succeeds, with an empty list.
            if (packet.hasBody()) {
                try {
                    datapoints = parseDataPoints(packet.body);
                } catch (IllegalArgumentException e) {
                    setError(new XLinkCoreException("GetResponsePacket is invalid", XLinkCoreErrorCode.ERROR_LOCAL_GET_DATA_POINT_FAIL));
                    return;
                }
            }
            setResult(datapoints);
        } else {
            setError(new XLinkCoreException("GetResponsePacket is invalid", XLinkCoreErrorCode.ERROR_LOCAL_GET_DATA_POINT_FAIL, packet.mode));
        }
    }

    @Override
    protected PayloadCipher getCipher() {
        return cipher;
    }

    /**
     * The body is a run of entries, each one index byte, then a big-endian 16-bit tag, then the
     * value. The tag's top 4 bits are the type and its low 12 bits the value length. Example:
     * bytes 01 20 04 followed by four bytes give index 1, type 2, length 4. Null or empty input
     * gives an empty list.
     */
    public static List<XLinkCoreDataPoint> parseDataPoints(byte[] data) {
        List<XLinkCoreDataPoint> list = new ArrayList<>();
        if (data == null || data.length == 0) return list;

        ByteBuffer wrap = ByteBuffer.wrap(data);
        while (wrap.position() < wrap.capacity()) {
            try {
                byte index = wrap.get();
                short tag = wrap.getShort();
                // The tag is a signed short, so the shift sign-extends; the 0x000f mask drops
                // those bits, e.g. tag 0xF003 gives type 15 instead of -1.
                int type = (tag >> 12) & 0x000f;
                int length = tag & 0x0fff;
                byte[] buf = new byte[length];
                // If fewer than length bytes remain, this get throws, and the whole body is
                // rejected rather than returning the entries read so far.
                wrap.get(buf);
                XLinkCoreDataPoint dataPoint = XLinkCoreDataPoint.parse(index, type, buf);
                list.add(dataPoint);
            } catch (Exception e) {
                // malformed entry: the rest of the body cannot be read reliably
                throw new IllegalArgumentException("malformed data point entry", e);
            }
        }
        return list;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends EncryptedMqttTask.Builder<GetDataPointsTask, Builder, List<XLinkCoreDataPoint>> {

        private Builder() {
        }

        @Override
        public GetDataPointsTask create() {
            return new GetDataPointsTask(this);
        }

        /**
         * Returns the same object as create, typed only as Task.
         */
        public Task build() {
            return create();
        }
    }
}
