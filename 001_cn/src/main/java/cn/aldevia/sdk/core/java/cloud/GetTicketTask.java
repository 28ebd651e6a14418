/*
 * Requests a temporary token for a device over cloud MQTT. A heartbeat-format packet carrying the
 * ticket-get function code and this task's message id is published on the device's "$l" topic, and
 * the reply is awaited on its "$m" topic. handleResponse parses the reply as a login packet and
 * drops it unless the message ids match. A matching reply either yields the token bytes as the
 * result or fails with ERROR_CLOUD_GET_TICKET_FAIL carrying the packet status.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.protocol.packet.HeartbeatPacket;
import cn.aldevia.sdk.core.java.protocol.packet.HeartbeatPacketEncoder;
import cn.aldevia.sdk.core.java.protocol.packet.LoginPacket;
import cn.aldevia.sdk.core.java.protocol.packet.LoginPacketParser;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

/**
 * 获取设备临时 Token。
 *
 */
public class GetTicketTask extends CloudMqttTask<byte[]> {
    /**
     * Taken once per task from the default config; it is sent narrowed to a short, so 40000 goes
     * out as -25536, and a reply carrying -25536 masks back to 40000 and matches.
     */
    private int messageId = TaskConfig.defaultConfig().getMessageId();

    private GetTicketTask(Builder builder) {
        super(builder);
    }

    @Override
    protected MqttRequest buildRequest() {
        byte[] requestBytes = HeartbeatPacketEncoder.encode(HeartbeatPacket.newBuilder()
                .setFunctionCode(ProtocolConstant.PACKET_TYPE_CLOUD_TICKET_GET)
                .setMessageId((short) messageId)
                .build());
        MqttRequest request = new MqttRequest();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        // Requests go to the device's "$l" topic, while replies are read from "$m" in
        // getSubscribeTopic.
        request.topic = ProtocolConstant.buildDeviceTopic("$l/{device_id}", getDevice().getDeviceId());  //设备id
        request.payload = requestBytes;

        return request;
    }

    @Override
    protected String getSubscribeTopic() {
        return ProtocolConstant.buildDeviceTopic("$m/{device_id}", getDevice().getDeviceId());
    }

    @Override
    protected void handleResponse(byte[] data) {
        LoginPacket packet =  LoginPacketParser.parse(data);
        // The reply's messageId, read as unsigned 16 bits, is compared with this task's. Other
        // replies on the topic are ignored, and the task keeps waiting.
        if ((packet.messageId & 0xFFFF) != messageId){
            return;
        }

        if(packet.isSuccess()){
            // On success, the token bytes from the login packet become the task result.
            setResult(packet.token);
        }else {
            setError(new XLinkCoreException("GetResponsePacket is invalid", XLinkCoreErrorCode.ERROR_CLOUD_GET_TICKET_FAIL, packet.status));
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends CloudMqttTask.Builder<GetTicketTask, Builder, byte[]> {
        private Builder() {
        }

        public GetTicketTask create() {
            return new GetTicketTask(this);
        }

        /**
         * build and create return the same new task.
         */
        public Task build() {
            return create();
        }
    }

}
