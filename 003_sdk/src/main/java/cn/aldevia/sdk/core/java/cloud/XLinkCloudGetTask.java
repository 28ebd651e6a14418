/*
 * Asks the cloud for a device's current data points over MQTT: buildRequest encodes a get packet
 * tagged with a per-task message id and addresses it to a topic built from the device id. Replies
 * that arrive on the topic from provideTopic go to handleResponse. Replies are matched by message
 * id, so only the answer to this request completes the task, either with a data point list or with
 * an error built from the reply's kind.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.java.model.cloud.CommandPacket;
import cn.aldevia.sdk.core.java.model.cloud.GetRequestPacket;
import cn.aldevia.sdk.core.java.model.codec.CommandPacketCodec;
import cn.aldevia.sdk.core.java.model.codec.GetRequestPacketCodec;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.TaskConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 获取设备状态
 */
public class XLinkCloudGetTask extends XLinkCloudMQTTTask<List<XLinkDataPoint>> {

    private static final String TAG = "XLinkCloudProbeTask";

    private int messageId;

    private XLinkCloudGetTask(Builder builder) {
        super(builder);
        // The id is drawn once at construction, so the value sent and the value checked in
        // handleResponse stay the same for the task's lifetime.
        this.messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    protected Request buildRequest() {
        byte[] data = GetRequestPacketCodec.encode(GetRequestPacket.newBuilder()
                .setPacketType(ProtocolConstant.PACKET_TYPE_CLOUD_DATA_POINT_GET)
                .setDataPointNoneTemplate(true)
                .setMsgId((short) this.messageId)
                .build());
        Request request =  new Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildDeviceTopic("$9/{device_id}", getCoreDevice().getDeviceId());
        request.payload = data;
        return request;
    }

    @Override
    protected String provideTopic() {
        return ProtocolConstant.buildDeviceTopic("$a/{device_id}", getCoreDevice().getDeviceId());
    }

    @Override
    protected void handleResponse(byte[] payload) {
        CommandPacket resultPacket = CommandPacketCodec.decode(payload);
        // Masking to 16 bits undoes the short cast made when sending: id 40000 goes out as short
        // -25536 and reads back as 40000. Replies meant for other requests return here without
        // giving the task a result.
        if((resultPacket.msgId & 0xFFFF) != this.messageId) {
            return;
        }
        if(resultPacket.isKindZero()) {
            List<XLinkDataPoint> dataPoints = new ArrayList<>();
            // Without flag bit 6 the reply carries no data points, and the task succeeds with an
            // empty list.
            if (resultPacket.isFlagBit6()) {
                dataPoints = XLinkDataPoint.parseDataPoints(resultPacket.extra, 2);
            }
            setResult(dataPoints);
        } else {
            int errorCode = XLinkErrorCodeHelper.generateErrorCode(2, (short) 10, (short) resultPacket.kind);
            XLinkCoreException exception = new XLinkCoreException("GetResponsePacket is invalid", errorCode);
            setError(exception);
        }
    }

    public int getMsgId() {
        return messageId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkCloudMQTTTask.Builder<XLinkCloudGetTask, Builder, List<XLinkDataPoint>> {

        private Builder() {
        }

        @Override
        public XLinkCloudGetTask build() {
            return new XLinkCloudGetTask(this);
        }
    }
}
