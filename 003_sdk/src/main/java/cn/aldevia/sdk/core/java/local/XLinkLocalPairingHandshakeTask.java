/*
 * Runs the first local pairing step over MQTT. On start it resolves the device's MQTT client id.
 * buildRequest then reads the handshake session from the device manager, packs the Diffie-Hellman
 * parameters, the app's public key and an optional ticket and/or encrypted pin code into a
 * handshake packet, and publishes it on the client's handshake topic. handleResponse decodes the
 * reply from the result topic and drops replies with another message id. On success it asks the
 * device manager to verify the pairing with the returned data and completes with the reply's first
 * data field as hex; each failing step reports through setError.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.encrypt.AESHelper;
import cn.aldevia.sdk.core.java.inner.PairingReadable;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.model.codec.OptionalTlvCodec;
import cn.aldevia.sdk.core.java.model.codec.PairingHandshakeRequestCodec;
import cn.aldevia.sdk.core.java.model.local.DataResponsePacket;
import cn.aldevia.sdk.core.java.model.local.PairingHandshakeRequestPacket;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import java.security.GeneralSecurityException;

public class XLinkLocalPairingHandshakeTask extends XLinkLocalMQTTTask<String> {
    private static final String TAG = "XLinkLocalPairingHandshakeTask";
    /**
     * Resolved in onStart and used by both buildRequest and provideTopic to fill in {client_id};
     * it stays null when the manager knows no client id for the device tag.
     */
    private String clientId;

    private byte[] ticket;
    private byte[] pinCode;
    /**
     * Taken once per task from the shared TaskConfig counter; it is sent cast to short, and
     * replies are matched by masking their msgId to 16 bits and comparing with this value.
     */
    private int messageId;

    private XLinkLocalPairingHandshakeTask(XLinkLocalPairingHandshakeTask.Builder builder) {
        super(builder);

        this.ticket = builder.ticket;
        this.pinCode = builder.pinCode;

        this.messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    public void onStart(Task<String> task) {
        super.onStart(task);

        clientId = XLinkCoreDeviceManager.getInstance().getClientIdByTag(getCoreDevice().getDeviceTag());
        if (clientId == null) {
            // Marks the task as failed when the device tag has no registered client id.
            setError(new XLinkCoreException(" client id is null", XLinkErrorCodes.MQTT_FAIL_CLIENT_PARAMS_NOT_EXIST));
        }
    }

    @Override
    protected XLinkMQTTRepReqTask.Request buildRequest() {
        //组装握手报文
        PairingHandshakeRequestPacket packet = buildHandshakePacket();
        // A null packet means the handshake cannot be built, so no request is returned and nothing
        // is published.
        if (packet == null) {
            return null;
        }
        //对数据进行序列化
        byte[] msgContent = PairingHandshakeRequestCodec.encode(packet);
        // 获取完整的MQTT请求包
        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        // Requests go to the per-client handshake topic, with {client_id} replaced by the id found
        // in onStart.
        request.topic = ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake", clientId);
        request.payload = msgContent;

        return request;
    }

    //准备配对会话信息
    private PairingReadable prepareHandshakeSession() {
        // The pairing record is looked up by both device tag and MAC; a null record, or one
        // without a handshake session, stops the packet from being built in buildHandshakePacket.
        PairingReadable readable = XLinkCoreDeviceManager.getInstance().getPairing(getCoreDevice().getDeviceTag(), getCoreDevice().getMacAddress());
        XLog.d(TAG, "prepare HandshakeSession device [" + getCoreDevice().getMacAddress() + "] :"
                + (readable == null ? null : readable.getHandshakeSession()));
        return readable;
    }

    private PairingHandshakeRequestPacket buildHandshakePacket() {
        PairingHandshakeRequestPacket packet = null;

        //组装配对会话包，准备配对须要的密钥等信息
        PairingReadable readable = prepareHandshakeSession();
        if (readable == null || readable.getHandshakeSession() == null) {
            setError(new XLinkCoreException("prepare for pairing session handshake fail", XLinkErrorCodes.PROTOCOL_FAIL_PAIRING_HANDSHAKE_NOT_EXIT));
            return packet;
        }
        // The same value is written as the packet timestamp and used as the plaintext for the pin
        // code encryption, so both uses must take this one variable.
        int currentTimeSeconds = (int) System.currentTimeMillis();
        //PairingHandshakeRequest 构造器构造Packet
        PairingHandshakeRequestPacket.Builder builder = PairingHandshakeRequestPacket
                .newBuilder()
                .setPacketType(ProtocolConstant.PACKET_TYPE_LOCAL_PAIRING_HANDSHAKE)
                .setTimestamp(currentTimeSeconds)
                .setMsgId((short) messageId)
                .setDHParamG(readable.getHandshakeSession().getDHParamG())
                .setDHParamP(readable.getHandshakeSession().getDHParamP())
                .setAppPairingHandshakePubKey(readable.getHandshakeSession().getAppSessionPubKey());

        //拼接数据，分清楚是ticket配对还是pincode配对
        byte pairingOption = 0;
        // pairingOption is a bit set: 1 marks a ticket and 2 marks a pin code, so both give 3 and
        // neither leaves 0, which is still sent.
        if (!CommonUtil.isEmpty(ticket)) {
            XLog.d(TAG, "pair with ticket");
            pairingOption |= 1;
            builder.setTicket(ticket);
        }
        if (!ByteUtil.isEmpty(pinCode)) {
            XLog.d(TAG, "pair with pinCode: " + pinCode);
            pairingOption |= 2;
            byte[] encryptPinCode = encryptPinCode(currentTimeSeconds, pinCode);
            // An empty or null encryption result drops the whole packet; when the cipher threw,
            // encryptPinCode has already recorded the error.
            if (CommonUtil.isEmpty(encryptPinCode)) {
                return packet;
            }
            builder.setPinCode(encryptPinCode);
        }
        builder.setPairingOption(pairingOption);
        packet = builder.build();
        return packet;
    }

    /**
     * 用 PinCode 的 MD5 对时间戳加密
     **/
    private byte[] encryptPinCode(int currentTimeSeconds, byte[] pinCode) {
        try {
            // The key is the MD5 digest of the pin code and the plaintext is the timestamp turned
            // into bytes by intToByte, so a call with timestamp t encrypts the bytes of t under
            // MD5(pin).
            return AESHelper.encrypt(ByteUtil.intToByte(currentTimeSeconds), ByteUtil.digestMD5(pinCode));
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            // The error is recorded and null is returned, which buildHandshakePacket treats as a
            // reason to abort.
            setError(new XLinkCoreException("encrypt pin code timestamp fail", XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_PIN_CODE, e));
        }
        return null;
    }

    @Override
    protected String provideTopic() {
        // Replies are awaited on the client's handshake result topic, built from the same client
        // id as the request topic.
        return ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake/result", clientId);
    }

    @Override
    protected void handleResponse(byte[] response) {
        // 反序列化返回的数据
        DataResponsePacket responsePacket = OptionalTlvCodec.decode(response);
        //消息ID不一致则忽略
        if ((responsePacket.msgId & 0xFFFF) != messageId) {
            // A reply for another message leaves the task unfinished, so it keeps waiting for its
            // own reply.
            return;
        }
        //接口返回OK
        if (responsePacket.isStatusOk()) {
            // 握手成功，更新会话
            if (updatePairingSession(responsePacket)) {
                // Pairing topics are subscribed only for devices reporting protocol version V6 or
                // later.
                if (getCoreDevice().getProtocolVersion() >= ProtocolConstant.PACKET_PROTOCOL_VERSION_V6) {
                    XLinkCoreDeviceManager.getInstance().subscribePairingTopics(getCoreDevice().getDeviceTag(), getCoreDevice().getMacAddress());
                }
                // The task result is the reply's dataA rendered as hex, the same bytes passed
                // lowercased to verifyPairing.
                setResult(ByteUtil.bytesToHex(responsePacket.dataA));
            } else {
                setError(new XLinkCoreException("pairing handshake fail cause updating pairing session fail:", XLinkErrorCodes.PROTOCOL_FAIL_PAIRING_NOT_EXIST));
            }

        } else {//返回失败，根据返回的状态码生成错误码
            // The device's status is folded into an SDK error code together with the fixed values
            // 1 and 4.
            int code = XLinkErrorCodeHelper.generateErrorCode(
                    1,
                    (short) 4,
                    (short) responsePacket.status);
            setError(new XLinkCoreException("pairing handshake fail:", code));
        }
    }

    //更新会话信息
    private boolean updatePairingSession(DataResponsePacket responsePacket) {
        //更新本地设备会话信息
        boolean pairing = XLinkCoreDeviceManager.getInstance().verifyPairing(
                getCoreDevice().getDeviceTag(), getCoreDevice().getMacAddress(), ByteUtil.bytesToHex(responsePacket.dataA).toLowerCase(), responsePacket.dataB);
        if (pairing) {
            // This lookup uses the MAC alone and serves only the success log line.
            PairingReadable readable = XLinkCoreDeviceManager.getInstance().findPairing(getCoreDevice().getMacAddress());
            XLog.d(TAG, "paring handshake success device [" + getCoreDevice().getMacAddress() + "] :" + readable.getHandshakeSession());
        } else {
            XLog.d(TAG, "pairing handshake fail device [" + getCoreDevice().getMacAddress() + "]");
        }
        return pairing;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Collects the optional ticket and pin code; a field left unset or empty keeps its option bit
     * off in the handshake packet.
     */
    public static class Builder extends XLinkLocalMQTTTask.Builder<XLinkLocalPairingHandshakeTask, Builder, String> {

        private byte[] ticket;
        private byte[] pinCode;

        private Builder() {
        }

        @Override
        public XLinkLocalPairingHandshakeTask build() {
            return new XLinkLocalPairingHandshakeTask(this);
        }

        public Builder setPinCode(byte[] pinCode) {
            this.pinCode = pinCode;
            return this;
        }

        public Builder setTicket(byte[] ticket) {
            this.ticket = ticket;
            return this;
        }
    }
}
