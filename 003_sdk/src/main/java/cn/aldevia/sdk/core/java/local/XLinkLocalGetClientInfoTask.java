/*
 * Asks a newly connected local client for its device information before any core device exists.
 * For that reason the device check is skipped and the client is identified only by its address.
 * The address is mapped through the local broker to a client id, which fills both the request
 * topic and the result topic. The request packet form depends on whether the current protocol
 * version is at most V5. A response is accepted only when its message id matches this task's; it
 * is then parsed into an XLinkCoreDevice, which becomes the result. For a device reporting
 * protocol V6 or later, the client's topics and its disconnect topic are also subscribed before
 * the result is set.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.model.codec.DeviceInfoRequestCodec;
import cn.aldevia.sdk.core.java.model.codec.DeviceInfoResponseCodec;
import cn.aldevia.sdk.core.java.model.codec.DeviceInfoWithVersionRequestCodec;
import cn.aldevia.sdk.core.java.model.local.DeviceInfoRequestPacket;
import cn.aldevia.sdk.core.java.model.local.DeviceInfoWithVersionRequestPacket;
import cn.aldevia.sdk.core.java.model.local.MultiFramePacket;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkLocalMqttBroker;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.core.protocol.ProtocolManager;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import org.jetbrains.annotations.Nullable;

/**
 * 用于局域网协议下客户端连入后，获取设备任务及相关信息
 */
public class XLinkLocalGetClientInfoTask extends XLinkLocalMQTTTask<XLinkCoreDevice> {

    private static final String LOG_TAG = "XLinkLocalGetClientInfoTask";

    /**
     * Taken once from the default task config when the task is created. Every request carries it,
     * and responses with another id are ignored.
     */
    protected int messageId = TaskConfig.defaultConfig().getMessageId();

    protected String clientAddress;

    protected XLinkLocalGetClientInfoTask(XLinkLocalGetClientInfoTask.Builder builder) {
        super(builder);
        // Copied from the builder. A null address fails the task in onStart.
        clientAddress = builder.clientAddress;
        // 获取本地设备信息解析时，肯定没有打开设备
        setSkipDeviceCheck(true);
    }

    @Override
    public String getTaskName() {
        return LOG_TAG;
    }

    public String getClientAddress() {
        return clientAddress;
    }

    @Override
    public void onStart(Task<XLinkCoreDevice> task) {
        super.onStart(task);
        // Runs after the parent's onStart. A null address fails the task with
        // MQTT_FAIL_CLIENT_PARAMS_NOT_EXIST.
        if(clientAddress == null) {
            setError(new XLinkCoreException("client address is null", XLinkErrorCodes.MQTT_FAIL_CLIENT_PARAMS_NOT_EXIST));
        }
    }

    @Override
    protected XLinkMQTTRepReqTask.Request buildRequest() {
        String clientId = XLinkLocalMqttBroker.getInstance().getClientId(clientAddress);
        // When the broker knows no client id for the address, a null request is returned and no
        // error is set here.
        if(StringUtil.isEmpty(clientId)) {
            return null;
        }
        final byte[] encodeBytes;
        // Protocol V5 and below send the plain device-info request. Newer protocols use a packet
        // that also carries the current protocol version.
        if (ProtocolManager.getInstance().getProtocolVersion() <= ProtocolConstant.PACKET_PROTOCOL_VERSION_V5) {
            // The message id is narrowed to short for the packet; isValidResponse widens the reply
            // id back with a 0xFFFF mask.
            DeviceInfoRequestPacket requestPacket = DeviceInfoRequestPacket.newBuilder()
                    .setPacketType(ProtocolConstant.PACKET_TYPE_LOCAL_DEVICE_INFO_GET)
                    .setMsgId((short) messageId)
                    .build();
            encodeBytes = DeviceInfoRequestCodec.encode(requestPacket);
        } else {
            DeviceInfoWithVersionRequestPacket requestPacket = DeviceInfoWithVersionRequestPacket.newBuilder()
                    .setPacketType(ProtocolConstant.PACKET_TYPE_LOCAL_DEVICE_INFO_GET)
                    .setMsgId((short) messageId)
                    .setProtocalVersion(ProtocolManager.getInstance().getProtocolVersion())
                    .build();
            encodeBytes = DeviceInfoWithVersionRequestCodec.encode(requestPacket);
        }
        String requestTopic = ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/info/get", clientId);
        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = requestTopic;
        request.payload = encodeBytes;
        return request;
    }

    @Override
    protected String provideTopic() {
        // The client id is looked up again rather than kept from buildRequest, so the result topic
        // follows the broker's mapping for the address at this call.
        String clientId = XLinkLocalMqttBroker.getInstance().getClientId(clientAddress);
        if(StringUtil.isEmpty(clientId)) {
            return null;
        }

        return ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/info/get/result", clientId);
    }

    @Override
    protected void handleResponse(byte[] payload) {
        XLinkCoreDevice parseDevice = isValidResponse(payload);
        if (parseDevice != null) {
            // Only V6 and later devices get these extra subscriptions; older ones just produce the
            // result.
            if (parseDevice.getProtocolVersion() >= ProtocolConstant.PACKET_PROTOCOL_VERSION_V6) {
                // 订阅当前设备的主题
                XLinkCoreDeviceManager.getInstance().subscribeClientTopics(clientAddress);
                // 监听当前客户端的断开连接请求
                String listenTopic = ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/disconnect",
                        XLinkLocalMqttBroker.getInstance().getClientId(clientAddress));

                getMQTTClientTask().subscribe(new String[] {listenTopic}, MQTTQoS.AT_LEAST_ONCE, null);
            }

            // The result is set only for a parsed device. A mismatched or undecodable reply sets
            // nothing, so this payload does not complete the task.
            setResult(parseDevice);
        }
    }

    /**
     * 判断是否是有效的获取设备信息回应包
     *
     * @return the valid result or null if is a invalid data
     */
    protected @Nullable
    XLinkCoreDevice isValidResponse(byte[] payload) {
        try {
            final MultiFramePacket responsePacket = DeviceInfoResponseCodec.decode(payload);
            // Example: a reply msgId of (short) 0x8001 is -32767 as a short, and masking gives
            // 32769, which matches a messageId of 32769.
            if ((responsePacket.msgId & 0xFFFF) != messageId) {
                //消息ID不一致，可能是之前的请求的设备信息回应包同步过来了
                return null;
            }
            return CoreDeviceHelper.parseDeviceInfo(responsePacket);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getMsgId() {
        return messageId;
    }

    public static XLinkLocalGetClientInfoTask.Builder newBuilder() {
        return new XLinkLocalGetClientInfoTask.Builder();
    }

    @SuppressWarnings("unchecked")
    public static class Builder extends XLinkLocalMQTTTask.Builder<XLinkLocalGetClientInfoTask, XLinkLocalGetClientInfoTask.Builder, XLinkCoreDevice> {

        private String clientAddress = null;

        Builder() {
        }

        /**
         * 此任务在获客户端信息时，肯定未连接，因此无法获取到 coreDevice，要使用的话需要将客户端地址写入
         * */
        @Override
        @Deprecated
        public Builder setCoreDevice(XLinkCoreDevice coreDevice) {
            return super.setCoreDevice(coreDevice);
        }

        /**
         * Sets the address used to look up the client id; it is the only identity this task uses
         * for the client.
         */
        public Builder setClientAddress(String addrInfo) {
            this.clientAddress = addrInfo;
            return this;
        }

        @Override
        public XLinkLocalGetClientInfoTask build() {
            return new XLinkLocalGetClientInfoTask(this);
        }
    }
}
