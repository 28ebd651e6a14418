/*
 * Asks a device on the local broker to describe itself and writes the answer into the task's own
 * device object. onStart resolves the broker client id for the device; both topic builders use it,
 * so they rely on onStart having run first. The request is a short packet up to protocol version 5
 * and a command packet carrying the version above that. handleResponse matches the reply's
 * sequence to the message id, fills the device from the composite packet, and for version 6 or
 * above subscribes the device's topics before reporting it.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.crypto.DhKeyExchange;
import cn.aldevia.sdk.core.java.crypto.SimpleKeyExchange;
import cn.aldevia.sdk.core.java.mqtt.LocalMqttBroker;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.local.packet.CommandPacket;
import cn.aldevia.sdk.core.java.local.packet.CommandPacketEncoder;
import cn.aldevia.sdk.core.java.local.packet.CompositePacket;
import cn.aldevia.sdk.core.java.local.packet.CompositePacketDecoder;
import cn.aldevia.sdk.core.java.local.packet.ShortPacket;
import cn.aldevia.sdk.core.java.local.packet.ShortPacketEncoder;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

/**
 *
 * Local get device info task
 */

public class GetDeviceInfoTask extends LocalMqttTask<XLinkCoreDevice> {

    private String clientId;
    private int messageId = TaskConfig.defaultConfig().getMessageId();

    private GetDeviceInfoTask(Builder builder) {
        super(builder);
    }

    /**
     * Unlike the parent's MAC-first rule, this groups tasks by IP and port alone. The id is the IP
     * text joined directly to the port number. A missing device, an empty IP or a port of zero or
     * less gives no category id.
     */
    @Override
    protected String createCategoryTaskId(Task.Builder builder) {
        XLinkCoreDevice device = ((Builder) builder).getDevice();
        if (device != null) {
            String deviceIp = device.getDeviceIp();
            int devicePort = device.getDevicePort();

            if (StringUtil.isEmpty(deviceIp) || devicePort <= 0) {
                return null;
            }
            return deviceIp + devicePort;
        } else {
            return null;
        }
    }

    @Override
    public void onStart(Task<XLinkCoreDevice> task) {
        super.onStart(task);
        // Both topics are built from this client id. If the broker knows no client for the device,
        // the task fails here.
        clientId = LocalMqttBroker.getInstance().getClientIdForDevice(getDevice());
        if (clientId == null) {
            setError(new XLinkCoreException("client id is null", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INVALID_PARAMS));
        }
    }

    @Override
    protected MqttRequest buildRequest() {
        byte[] payload;
        // Versions up to 5 get a short packet with only command and message id. Newer versions get
        // a command packet that also states the protocol version.
        if (ProtocolConstant.getCurrentProtocolVersion() <= ProtocolConstant.PACKET_PROTOCOL_VERSION_V5) {
            payload = ShortPacketEncoder.encode(
                    ShortPacket.builder()
                            .setCommand(ProtocolConstant.PACKET_TYPE_LOCAL_DEVICE_INFO_GET)
                            .setMessageId((short) messageId)
                            .build()
            );
        } else {
            payload = CommandPacketEncoder.encode(
                    CommandPacket.builder()
                            .setCommand(ProtocolConstant.PACKET_TYPE_LOCAL_DEVICE_INFO_GET)
                            .setMessageId((short) messageId)
                            .setProtocolVersion(ProtocolConstant.getCurrentProtocolVersion())
                            .build()
            );
        }

        MqttRequest request = new MqttRequest();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;

        // The request topic is addressed by broker client id rather than session id, so this task
        // needs no local session.
        request.topic = ProtocolConstant.buildClientTopic(
                "$xlink/device/{client_id}/info/get",
                clientId
        );
        request.payload = payload;
        return request;
    }

    @Override
    protected String getSubscribeTopic() {
        return ProtocolConstant.buildClientTopic(
                "$xlink/device/{client_id}/info/get/result",
                clientId
        );
    }

    @Override
    protected void handleResponse(byte[] data) {
        CompositePacket packet = CompositePacketDecoder.decode(data);
        // The message id was sent as a short, so the reply's sequence is masked to 16 bits before
        // comparing.
        if ((packet.sequence & 0xffff) != messageId) return;

        XLinkCoreDevice device = parseDevice(packet);
        if (device != null) {
            // Devices at protocol version 6 or above have their topics subscribed through
            // LocalDeviceManager before the result is delivered.
            if (device.getProtocolVersion() >= ProtocolConstant.PACKET_PROTOCOL_VERSION_V6){
                LocalDeviceManager.getInstance().subscribeDeviceTopics(device);
            }
            setResult(device);
        } else {
            setError(new XLinkCoreException("parse device info error", XLinkCoreErrorCode.ERROR_LOCAL_PARSE_DEVICE_INFO_ERROR));
        }
    }

    /**
     * Fills the task's own device object in place rather than a copy. It is marked bound when
     * the bound byte is nonzero. The product id is decoded from productId using the platform
     * charset.
     */
    private XLinkCoreDevice parseDevice(CompositePacket packet) {
        XLinkCoreDevice device = getDevice();
        device.setBound(packet.bound != 0);
        device.setMac(packet.mac);
        device.setProductId(new String(packet.productId));
        device.setProtocolVersion(packet.protocolVersion);
        // The composite packet's elements carry fixed meanings here: the second holds the maximum
        // key-exchange parameter length as a short, the third holds the supported encryption type
        // in its first byte, and the first holds the DH type in its first byte.
        short maxKeyExchangeParamLength = ByteUtil.byteToShort(packet.secondElement.value);
        device.setMaxKeyExchangeParamLength(maxKeyExchangeParamLength);
        byte supportEncryptType = packet.thirdElement.value[0];
        device.setSuppertedEncryptType(supportEncryptType);
        byte dhType = packet.firstElement.value[0];
        device.setDHType(dhType);
        // DH type 0 selects SimpleKeyExchange and 1 selects DhKeyExchange; any other value leaves
        // the device's current key-exchange interface as it was.
        if (dhType == 0) {
            device.setDHInterface(new SimpleKeyExchange());
        } else if (dhType == 1) {
            device.setDHInterface(new DhKeyExchange());
        }

        return device;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends LocalMqttTask.Builder<GetDeviceInfoTask, Builder, XLinkCoreDevice> {

        private Builder() {
        }

        @Override
        public GetDeviceInfoTask create() {
            return new GetDeviceInfoTask(this);
        }

        /**
         * Returns the same object as create, typed only as Task.
         */
        public Task build() {
            return create();
        }
    }
}
