/*
 * Writes data points to a device over cloud MQTT. The points given to the Builder are concatenated
 * into a payload and wrapped in an encrypted data packet with the data-point-set function code and
 * this task's message id. That packet is published on the device's "$7" topic, and the reply is
 * awaited on "$8". A reply is parsed as a result packet and ignored unless its sequence matches
 * the message id. A matching success reply returns the task's own device as the result; a failure
 * ends the task with ERROR_CLOUD_SET_DATA_POINT_FAIL and the result code.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.protocol.packet.DataPacket;
import cn.aldevia.sdk.core.java.protocol.packet.DataPacketEncoder;
import cn.aldevia.sdk.core.java.protocol.packet.ResultPacket;
import cn.aldevia.sdk.core.java.protocol.packet.ResultPacketParser;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置设备数据点
 */
public class SetDataPointsTask extends CloudMqttTask<XLinkCoreDevice> {
    private List<XLinkCoreDataPoint> dataPoints;
    private int messageId;

    private SetDataPointsTask(Builder builder) {
        super(builder);
        this.dataPoints = builder.dataPoints;

        // Assigned once at construction, so every reply is matched against the same id for this
        // task's lifetime.
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    public void onStart(Task<XLinkCoreDevice> task) {
        super.onStart(task);
    }

    @Override
    protected MqttRequest buildRequest() {
        byte[] dataPointBytes = encodeDataPoints(dataPoints);

        byte[] requestBytes = DataPacketEncoder.encode(DataPacket.newBuilder()
                .setFunctionCode(ProtocolConstant.PACKET_TYPE_CLOUD_DATA_POINT_SET)
                .setMessageId((short) messageId)
                .setHasData(CommonUtil.isEmpty(dataPoints) ? false: true)
                .setEncrypted(true) //默认加密
                .setPayload(dataPointBytes)
                .build());

        MqttRequest request = new MqttRequest();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildDeviceTopic("$7/{device_id}", getDevice().getDeviceId());
        request.payload = requestBytes;

        return request;
    }

    @Override
    protected String getSubscribeTopic() {
        return ProtocolConstant.buildDeviceTopic("$8/{device_id}", getDevice().getDeviceId());
    }

    @Override
    protected void handleResponse(byte[] data) {
        ResultPacket packet = ResultPacketParser.parse(data);
        // The reply's sequence, read as an unsigned 16-bit value, is matched against the message
        // id; other replies on the shared topic are ignored and the task keeps waiting.
        if ((packet.sequence & 0xFFFF) != messageId){
            return;
        }

        if(packet.isSuccess()){
            // Nothing is read from the reply on success; the device this task was built with
            // becomes the result.
            setResult(getDevice());
        }else {
            setError(new XLinkCoreException("SetResponsePacket is invalid", XLinkCoreErrorCode.ERROR_CLOUD_SET_DATA_POINT_FAIL, packet.resultCode));
        }
    }

    private static byte[] encodeDataPoints(List<XLinkCoreDataPoint> dataPoints) {
        // A null or empty list encodes to a zero-length array rather than null.
        if (dataPoints == null || dataPoints.size() == 0) {
            return new byte[0];
        }

        List<byte[]> byteList = new ArrayList<>(dataPoints.size());
        int totalLength = 0;
        // Each point is serialized once and its length summed, so the buffer can be sized exactly
        // before copying.
        for (XLinkCoreDataPoint dp : dataPoints) {
            byte[] data = dp.toBytes();
            byteList.add(data);
            totalLength += data.length;
        }

        ByteBuffer buffer = ByteBuffer.allocate(totalLength);
        for (byte[] bytes : byteList) {
            buffer.put(bytes);
        }

        // The encodings are concatenated in list order without separators; points of 4 and 6 bytes
        // give a 10-byte array.
        return buffer.array();
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends CloudMqttTask.Builder<SetDataPointsTask, Builder, XLinkCoreDevice> {
        private List<XLinkCoreDataPoint> dataPoints;

        private Builder() {
        }

        public Builder setDataPoints(List<XLinkCoreDataPoint> dataPoints) {
            // The list is stored as given and encoded only when buildRequest runs.
            this.dataPoints = dataPoints;
            return this;
        }

        public SetDataPointsTask create() {
            return new SetDataPointsTask(this);
        }

        public Task build() {
            return create();
        }
    }

}
