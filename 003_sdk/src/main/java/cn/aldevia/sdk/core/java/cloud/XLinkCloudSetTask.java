/*
 * Writes data points to a device through the cloud over MQTT: the builder's list is packed into a
 * set packet tagged with a message id and published on a device topic. handleResponse reads the
 * short acknowledgement from the reply topic. A matching ack with status zero completes the task
 * with the same core device the task was built for, and a nonzero status becomes an error.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.java.model.cloud.SetRequestPacket;
import cn.aldevia.sdk.core.java.model.cloud.StatusPacket;
import cn.aldevia.sdk.core.java.model.codec.SetRequestPacketCodec;
import cn.aldevia.sdk.core.java.model.tlv.cloud.ShortAckPacketCodec;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import java.util.List;

/**
 * 设置设备属性
 */
public class XLinkCloudSetTask extends XLinkCloudMQTTTask<XLinkCoreDevice> {
    private static final String TAG = "XLinkCloudSetTask";

    private List<? extends XLinkDataPoint> dataPoints;

    private int messageId;

    private XLinkCloudSetTask(Builder builder) {
        super(builder);
        // Only the list reference is taken from the builder here; it is packed when buildRequest
        // runs.
        this.dataPoints = builder.dataPoints;
        this.messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    public void onStart(Task<XLinkCoreDevice> task) {
        super.onStart(task);
    }

    @Override
    protected Request buildRequest() {
        // packetDataPoints runs before the emptiness check, so its output is placed in the packet
        // whether or not the list has entries.
        byte[] payload = XLinkDataPoint.packetDataPoints(dataPoints);
        //如果有数据点 一定设置dps
        byte[] data = SetRequestPacketCodec.encode(SetRequestPacket.newBuilder()
                .setPacketType(ProtocolConstant.PACKET_TYPE_CLOUD_DATA_POINT_SET)
                .setMsgId((short) this.messageId)
                .setHasDataPoint(!CommonUtil.isEmpty(dataPoints))
                .setDataPointNoneTemplate(true)
                .setPayload(payload)
                .build());
        Request request =  new Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildDeviceTopic("$7/{device_id}", getCoreDevice().getDeviceId());
        request.payload = data;

        return request;
    }

    @Override
    protected String provideTopic() {
        return ProtocolConstant.buildDeviceTopic("$8/{device_id}", getCoreDevice().getDeviceId());
    }

    @Override
    protected void handleResponse(byte[] payload) {
        StatusPacket resultPacket = ShortAckPacketCodec.decode(payload);
        //msgID不对
        if((resultPacket.msgId & 0xFFFF) != this.messageId) {
            return;
        }
        if(resultPacket.isStatusZero()) {
            // The result is the task's own device object, not state read from the reply.
            setResult(getCoreDevice());
        } else {
            // The ack's status value is folded into the error code, so different rejections stay
            // distinct.
            int errorCode = XLinkErrorCodeHelper.generateErrorCode(2, (short) 8, (short) resultPacket.status);
            XLinkCoreException exception = new XLinkCoreException("SetResponsePacket is invalid", errorCode);
            setError(exception);
        }
    }

    public int getMsgId() {
        return messageId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final static class Builder extends XLinkCloudMQTTTask.Builder<XLinkCloudSetTask, Builder, XLinkCoreDevice> {
        private List<? extends XLinkDataPoint> dataPoints;

        private Builder() {
        }

        public Builder setDataPoints(List<? extends XLinkDataPoint> dataPoints) {
            this.dataPoints = dataPoints;
            return this;
        }

        @Override
        public XLinkCloudSetTask build() {
            return new XLinkCloudSetTask(this);
        }
    }
}
