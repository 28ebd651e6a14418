/*
 * Sends one cloud MQTT subscribe request for a device and waits for the matching reply.
 * buildRequest encodes an auth packet with the device MAC, product id, flags 15, the caller's
 * ticket and a message id taken from TaskConfig, and publishes it at-least-once on a topic built
 * from the user id. Replies on the subscribed app topic reach handleResponse, which drops any
 * whose sequence does not match that message id. Any XLinkCoreException stops retrying here,
 * leaving the next step to the owning SubscribeCombineTask.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.CoreSdkJavaInterface;
import cn.aldevia.sdk.core.java.mqtt.MqttRequestTask.MqttRequest;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.protocol.packet.AuthRequestPacket;
import cn.aldevia.sdk.core.java.protocol.packet.AuthRequestPacketEncoder;
import cn.aldevia.sdk.core.java.protocol.packet.TimePacket;
import cn.aldevia.sdk.core.java.protocol.packet.TimePacketParser;
import cn.aldevia.sdk.core.model.XLinkCoreSubscribeResult;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

public class SubscribeDeviceTask extends CloudMqttTask<XLinkCoreSubscribeResult> {
    private byte[] ticket;
    /**
     * Fixed at construction, so every retry of this task sends the same id and a reply to an
     * earlier send still matches.
     */
    private int messageId;

    public SubscribeDeviceTask(SubscribeDeviceTaskBuilder builder) {
        super(builder);
        ticket = builder.ticket;
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    protected MqttRequest buildRequest() {
        // The id is narrowed to a short for the packet, which is why handleResponse masks the
        // reply sequence with 0xFFFF before comparing.
        byte[] payload = AuthRequestPacketEncoder.encode(AuthRequestPacket.newBuilder()
                .setMessageId((short) messageId)
                .setMac(getDevice().getMac())
                .setProductId(getDevice().getProductId().getBytes())
                .setFlags((short) 15)
                .setTicket(ticket)
                .build());
        MqttRequest request = new MqttRequest();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildDeviceTopic("$f", CoreSdkJavaInterface.getInstance().getUserId());
        request.payload = payload;
        return request;
    }

    @Override
    protected String getSubscribeTopic() {
        return ProtocolConstant.buildAppTopic("$g/{app_id}", CoreSdkJavaInterface.getInstance().getUserId());
    }

    @Override
    protected void handleResponse(byte[] response) {
        TimePacket timePacket = TimePacketParser.parse(response);
        // Other replies share the subscribe topic, so a mismatched sequence returns without
        // setting a result or error.
        if ((timePacket.sequence & 0xFFFF) != messageId) {
            return;
        }
        // On success the device id goes both into the result and onto the device itself; on
        // failure the packet status is carried in the exception.
        if (timePacket.isValid()) {
            XLinkCoreSubscribeResult result = new XLinkCoreSubscribeResult();
            result.setMsgId(timePacket.sequence);
            result.setDeviceId(timePacket.deviceId);
            result.setResult(timePacket.status);

            getDevice().setDeviceId(timePacket.deviceId);
            XLog.d("XLinkCoreSubscribeDeviceTask", "subscribe device success:" + getDevice());
            setResult(result);
        } else {
            XLog.d("XLinkCoreSubscribeDeviceTask", "subscribe device fail:" + timePacket.status);
            setError(new XLinkCoreException("subscribe device fail", XLinkCoreErrorCode.ERROR_CLOUD_SUBSCRIBE_DEVICE_FAIL, timePacket.status));
        }
    }

    @Override
    public boolean onRetry(Result<XLinkCoreSubscribeResult> result) {
        // This includes the subscribe failure raised in handleResponse, so a rejected subscribe is
        // not resent by this task.
        if (result.error != null && result.error instanceof XLinkCoreException) {
            return false;
        }
        return super.onRetry(result);
    }

    public static final class SubscribeDeviceTaskBuilder extends CloudMqttTask.Builder<SubscribeDeviceTask, SubscribeDeviceTaskBuilder, XLinkCoreSubscribeResult> {
        private byte[] ticket;

        private SubscribeDeviceTaskBuilder() {
        }

        public SubscribeDeviceTaskBuilder setTicket(byte[] ticket) {
            this.ticket = ticket;
            return this;
        }

        public SubscribeDeviceTask create() {
            return new SubscribeDeviceTask(this);
        }

        @Override
        public Task build() {
            return create();
        }
    }

    public static SubscribeDeviceTaskBuilder newBuilder() {
        return new SubscribeDeviceTaskBuilder();
    }
}
