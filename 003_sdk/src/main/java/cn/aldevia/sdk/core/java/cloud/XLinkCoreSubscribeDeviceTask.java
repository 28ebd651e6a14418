/*
 * Sends one cloud subscription request for a device and turns the matching reply into an
 * XLinkCoreSubscribeResult, as an XLinkCloudMQTTTask subclass that supplies the request, the reply
 * topic and the reply handling. The request is encoded from the device MAC, the product id, and
 * the ticket and pairing data given to the builder. Replies are matched to it by a message id
 * taken from TaskConfig when the task is built, and a successful reply also writes the device id
 * onto the device object.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.java.model.tlv.cloud.CloudDataPacketCodec;
import cn.aldevia.sdk.core.java.model.tlv.cloud.SubscribeRequestCodec;
import cn.aldevia.sdk.core.java.model.cloud.ResultPacket;
import cn.aldevia.sdk.core.java.model.cloud.SubscribeRequestPacket;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.model.XLinkCoreSubscribeResult;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

public class XLinkCoreSubscribeDeviceTask extends XLinkCloudMQTTTask<XLinkCoreSubscribeResult> {
    private static final String LOG_TAG = "XLinkCoreSubscribeDeviceTask";
    /**
     * Sent as a short, so replies are compared on its low 16 bits.
     */
    private int messageId;

    public XLinkCoreSubscribeDeviceTask(Builder builder) {
        super(builder);
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    protected XLinkMQTTRepReqTask.Request buildRequest() {
        Builder builder = (Builder) getBuilder();
        // only the ticket length is logged, the ticket itself is a credential
        XLog.d(LOG_TAG, "create subscribed device request with ticket = " + (builder.ticket != null ? builder.ticket.length + " bytes" : "null"));
        // Combines the builder's ticket and pairing values with the device MAC and product id
        // bytes; SubscribeRequestCodec turns the packet into the payload bytes.
        SubscribeRequestPacket requestPacket = SubscribeRequestPacket.newBuilder()
                .setMsgId((short) messageId)
                .setMac(getCoreDevice().getMac())
                .setPid(getCoreDevice().getProductId().getBytes())
                .setPacketType(ProtocolConstant.PACKET_TYPE_CLOUD_SUBSCRIPTION)
                .setTicket(builder.ticket)
                .setPairingId(builder.pairingId)
                .setPairingKey(builder.pairingKey)
                .build();
        byte[] data = SubscribeRequestCodec.encode(requestPacket);
        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        // Published at least once and not retained, on a device topic built from "$f" and the app
        // type; the reply is expected on the app topic returned by provideTopic.
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildDeviceTopic("$f", XLinkCoreConfig.getInstance().getAppType());
        request.payload = data;
        return request;
    }

    @Override
    protected String provideTopic() {
        return ProtocolConstant.buildAppTopic("$g/{app_id}", XLinkCoreConfig.getInstance().getAppType());
    }

    @Override
    protected void handleResponse(byte[] payload) {
        ResultPacket packet = CloudDataPacketCodec.decode(payload);

        // Replies to other requests are ignored rather than failed. Example: messageId 40000 is
        // sent as the short -25536, and a reply with msgId -25536 masks to 40000 and matches.
        if ((packet.msgId & 0xFFFF) != messageId) {
            return;
        }
        // On success, the reply's payloadLen and extra fields fill the result's pairing id and
        // key. On failure, packet.kind goes into the error code built by generateErrorCode.
        if (packet.isKindOne()) {
            XLinkCoreSubscribeResult result = new XLinkCoreSubscribeResult();
            result.setMsgId(packet.msgId);
            result.setDeviceId(packet.id);
            result.setResult(packet.kind);
            result.setPairingId(packet.payloadLen);
            result.setPairingKey(packet.extra);
            getCoreDevice().setDeviceId(packet.id);
            XLog.d(LOG_TAG, "subscribe device success:" + getCoreDevice());
            setResult(result);
        } else {
            int errorCode = XLinkErrorCodeHelper.generateErrorCode(2, (short) 16, (short) packet.kind);
            setError(new XLinkCoreException("subscribe device fail", errorCode));
        }
    }

    @Override
    public boolean onRetry(Task.Result<XLinkCoreSubscribeResult> rlt) {
        // An XLinkCoreException, including the failure raised in handleResponse, ends retrying at
        // once; other errors and successful results go to the base class.
        if (rlt.error != null
                && rlt.error instanceof XLinkCoreException) {
            return false;
        } else {
            return super.onRetry(rlt);
        }
    }

    public int getMsgId() {
        return messageId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends XLinkCloudMQTTTask.Builder<XLinkCoreSubscribeDeviceTask, Builder, XLinkCoreSubscribeResult> {
        private short pairingId;
        private byte[] pairingKey;
        private byte[] ticket;

        private Builder() {
            super();
        }

        public Builder setPairingId(short pairingId) {
            this.pairingId = pairingId;
            return this;
        }

        public Builder setPairingKey(byte[] pairingKey) {
            this.pairingKey = pairingKey;
            return this;
        }

        public Builder setTicket(byte[] ticket) {
            this.ticket = ticket;
            return this;
        }

        @Override
        public XLinkCoreSubscribeDeviceTask build() {
            return new XLinkCoreSubscribeDeviceTask(this);
        }
    }
}
