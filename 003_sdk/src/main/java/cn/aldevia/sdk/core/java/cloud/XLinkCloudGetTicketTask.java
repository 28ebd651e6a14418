/*
 * Fetches a device's binary ticket data from the cloud over MQTT: buildRequest encodes a ticket
 * request tagged with a message id, and handleResponse decodes the acknowledgement that arrives on
 * the reply topic. When a reply's id matches, the task completes with the packet's raw data bytes
 * if its kind is zero, or with an error derived from the kind otherwise.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.java.model.cloud.AckPacket;
import cn.aldevia.sdk.core.java.model.cloud.GetTicketRequestPacket;
import cn.aldevia.sdk.core.java.model.codec.AckPacketCodec;
import cn.aldevia.sdk.core.java.model.codec.GetTicketRequestPacketCodec;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.TaskConfig;

/**
 * 获取二进制小票数据
 */
public class XLinkCloudGetTicketTask extends XLinkCloudMQTTTask<byte[]> {
    private static final String TAG = "XLinkCloudGetTicketTask";

    private int messageId;

    private XLinkCloudGetTicketTask(Builder builder) {
        super(builder);
        // Fixed at construction, so the request and the reply check use the same id.
        this.messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    protected Request buildRequest() {
        byte[] data = GetTicketRequestPacketCodec.encode(GetTicketRequestPacket.newBuilder()
                .setPacketType(ProtocolConstant.PACKET_TYPE_CLOUD_TICKET_GET)
                .setMsgId((short) this.messageId)
                .build());
        Request request = new Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildDeviceTopic("$l/{device_id}", getCoreDevice().getDeviceId());
        request.payload = data;
        return request;
    }

    @Override
    protected String provideTopic() {
        return ProtocolConstant.buildDeviceTopic("$m/{device_id}", getCoreDevice().getDeviceId());
    }

    @Override
    protected void handleResponse(byte[] payload) {
        AckPacket resultPacket = AckPacketCodec.decode(payload);
        // The low 16 bits are compared because the id was sent as a short. Acks carrying other
        // tasks' ids are dropped without touching this task.
        if ((resultPacket.msgId & 0xFFFF) != this.messageId) {
            return;
        }
        if (resultPacket.isKindZero()) {
            // The data array is handed on as the result without any further parsing.
            setResult(resultPacket.data);
        } else {
            // The nonzero kind is folded into the error code, so callers can tell failure reasons
            // apart.
            int errorCode = XLinkErrorCodeHelper.generateErrorCode(2, (short) 22, (short) resultPacket.kind);
            XLinkCoreException exception = new XLinkCoreException("GetTicketResponsePacket is invalid", errorCode);
            setError(exception);
        }
    }

    public int getMsgId() {
        return messageId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkCloudMQTTTask.Builder<XLinkCloudGetTicketTask, Builder, byte[]> {

        private Builder() {
        }

        @Override
        public XLinkCloudGetTicketTask build() {
            return new XLinkCloudGetTicketTask(this);
        }
    }
}
