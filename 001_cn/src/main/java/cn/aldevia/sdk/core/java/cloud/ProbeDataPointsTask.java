/*
 * Reads every data point of a device over cloud MQTT. A config packet with the data-point-get
 * function code, the flag set and this task's message id is published on the device's "$9" topic,
 * and the reply is awaited on "$a". A reply is parsed as a status packet and ignored unless its
 * message id matches. A matching success reply has its payload decoded by parseDataPoints into a
 * list; a failure ends the task with ERROR_CLOUD_GET_DATA_POINT_FAIL and the packet status.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.protocol.packet.ConfigPacket;
import cn.aldevia.sdk.core.java.protocol.packet.ConfigPacketEncoder;
import cn.aldevia.sdk.core.java.protocol.packet.StatusPacket;
import cn.aldevia.sdk.core.java.protocol.packet.StatusPacketParser;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 获取设备数据点
 */
public class ProbeDataPointsTask extends CloudMqttTask<List<XLinkCoreDataPoint>> {
    /**
     * Compared with the reply's message id after masking to 16 bits, because the id is sent
     * narrowed to a short.
     */
    private int messageId = TaskConfig.defaultConfig().getMessageId();

    private ProbeDataPointsTask(Builder builder) {
        super(builder);
    }

    @Override
    protected MqttRequest buildRequest() {
        byte[] requestBytes = ConfigPacketEncoder.encode(ConfigPacket.newBuilder()
                .setFunctionCode(ProtocolConstant.PACKET_TYPE_CLOUD_DATA_POINT_GET)
                .setFlag(true)
                .setMessageId((short) messageId)
                .build());
        MqttRequest request = new MqttRequest();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildDeviceTopic("$9/{device_id}", getDevice().getDeviceId());  //设备id
        request.payload = requestBytes;

        return request;
    }

    @Override
    protected String getSubscribeTopic() {
        return ProtocolConstant.buildDeviceTopic("$a/{device_id}", getDevice().getDeviceId());
    }

    @Override
    protected void handleResponse(byte[] data) {
        StatusPacket packet =  StatusPacketParser.parse(data);
        // Replies for the same device share the subscribed topic. One whose messageId, read as an
        // unsigned 16-bit value, differs from this task's message id is ignored, and the task
        // keeps waiting.
        if ((packet.messageId & 0xFFFF) != messageId){
            return;
        }

        if(packet.isSuccess()){
            List<XLinkCoreDataPoint> points = new ArrayList<>();
            // A successful reply without payload yields an empty list rather than null.
            if (packet.hasPayload()) {
                points = parseDataPoints(packet.payload);
            }
            setResult(points);
        }else {
            setError(new XLinkCoreException("ProbeResponsePacket is invalid", XLinkCoreErrorCode.ERROR_CLOUD_GET_DATA_POINT_FAIL, packet.status));
        }
    }

    /**
     * 解析数据点
     */
    public static List<XLinkCoreDataPoint> parseDataPoints(byte[] payload) {
        // Null or empty payload returns an empty list.
        List<XLinkCoreDataPoint> points = new ArrayList<>();
        if (payload != null && payload.length != 0) {
            ByteBuffer buffer = ByteBuffer.wrap(payload);

            // Records are read back to back until the whole array is consumed; a record whose
            // declared length runs past the end makes ByteBuffer throw BufferUnderflowException.
            while (buffer.position() < buffer.capacity()) {
                byte index = buffer.get();
                // Read big-endian, the ByteBuffer default: bytes 01 20 02 00 05 give index 1 and
                // control field 0x2002.
                short controlField = buffer.getShort();

                // The top 4 bits give the type and the low 12 bits give the data length (0 to
                // 4095); the mask removes the sign extension of a negative short. 0x2002 gives
                // type 2 and length 2, so data is 00 05.
                int type = ((controlField >> 12) & 0x0F);
                int length = (controlField & 0x0FFF);

                byte[] data = new byte[length];
                buffer.get(data);

                // Each point keeps its wire index, so the order of the list follows the order of
                // the payload.
                XLinkCoreDataPoint point = XLinkCoreDataPoint.parse(index, type, data);
                points.add(point);
            }
        }

        return points;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends CloudMqttTask.Builder<ProbeDataPointsTask, Builder, List<XLinkCoreDataPoint>> {
        private Builder() {
        }

        public ProbeDataPointsTask create() {
            return new ProbeDataPointsTask(this);
        }

        public Task build() {
            return create();
        }
    }

}
