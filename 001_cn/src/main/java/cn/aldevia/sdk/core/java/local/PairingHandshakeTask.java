/*
 * Runs the Diffie-Hellman pairing handshake with a device over the local MQTT broker; its result
 * is the device's handshake token as a hex string. onStart resolves the client id. buildRequest
 * first prepares the device's pairing handshake session. It then publishes the DH generator, prime
 * and app public key, plus an optional ticket and an optional pin proof marked by flag bits.
 * handleResponse parses the reply without decrypting it and keeps only replies matching messageId.
 * On success it stores the token and device public key in the pairing handshake session and, for
 * V6 and above, subscribes the pairing topics.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.crypto.AesHelper;
import cn.aldevia.sdk.core.java.local.packet.PairingHandshakePacket;
import cn.aldevia.sdk.core.java.local.packet.PairingHandshakePacketEncoder;
import cn.aldevia.sdk.core.java.local.packet.ResponsePacket;
import cn.aldevia.sdk.core.java.local.packet.ResponsePacketParser;
import cn.aldevia.sdk.core.java.mqtt.LocalMqttBroker;
import cn.aldevia.sdk.core.java.mqtt.MqttRequestTask;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

/**
 * Desc: 配网认证任务
 */
public class PairingHandshakeTask extends LocalMqttTask<String> {
    private byte[] ticket;
    private short pinCode;
    private String clientId;

    /**
     * Fixed when the task is built. It is sent in the packet's command field, cast to short, and
     * matched against the low 16 bits of the reply's requestId.
     */
    private int messageId;

    private PairingHandshakeTask(PairingHandshakeTaskBuilder builder) {
        super(builder);
        this.ticket = builder.ticket;
        this.pinCode = builder.pinCode;
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    protected String createCategoryTaskId(Task.Builder builder) {
        XLinkCoreDevice xLinkCoreDevice = ((PairingHandshakeTaskBuilder) builder).getDevice();
        if (xLinkCoreDevice != null) {
            String ip = xLinkCoreDevice.getDeviceIp();
            int port = xLinkCoreDevice.getDevicePort();
            if (!StringUtil.isEmpty(ip) && port > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(ip);
                sb.append(port);
                return sb.toString();
            }
        }
        return null;
    }

    @Override
    public void onStart(Task<String> task) {
        super.onStart(task);
        // The client id fills the {client_id} placeholder in both the request topic and the result
        // topic. A null value sets an error before any request is built.
        clientId = LocalMqttBroker.getInstance().getClientIdForDevice(getDevice());
        if (clientId == null) {
            setError(new XLinkCoreException(getDevice().getClientInfo() + " client id is null",
                    XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INVALID_PARAMS));
        }
    }

    @Override
    protected MqttRequestTask.MqttRequest buildRequest() {
        PairingHandshakePacket request = buildHandshakeRequest();
        if (request == null) {
            return null;
        }
        byte[] payload = PairingHandshakePacketEncoder.encode(request);
        MqttRequestTask.MqttRequest mqttRequest = new MqttRequestTask.MqttRequest();
        mqttRequest.qos = MQTTQoS.AT_LEAST_ONCE;
        mqttRequest.retain = false;
        mqttRequest.topic = ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake", clientId);
        mqttRequest.payload = payload;
        return mqttRequest;
    }

    private boolean preparePairing() {
        try {
            // Must succeed before buildHandshakeRequest reads the DH parameters and app public key
            // from the pairing handshake session. A failure becomes
            // ERROR_LOCAL_PAIRING_HANDSHAKE_FAIL.
            getDevice().prepareForPairingHandshake();
            XLog.d("XLinkLocalPairingHandshakeTask",
                    "prepareForOpenPairingHandshakeSession :" + getDevice().getPairingHandshakeSession());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            setError(new XLinkCoreException("prepareForPairingHandshake is fail", XLinkCoreErrorCode.ERROR_LOCAL_PAIRING_HANDSHAKE_FAIL, e));
            return false;
        }
    }

    private PairingHandshakePacket buildHandshakeRequest() {
        if(!preparePairing()){
           return null;
        }
        // This local variable shadows the field. The timestamp goes into the packet's messageId
        // and is also what encryptPinCode encrypts, while the field goes into command.
        int messageId = (int) System.currentTimeMillis();
        PairingHandshakePacket.PairingHandshakePacketBuilder builder = PairingHandshakePacket.newBuilder()
                .type(ProtocolConstant.PACKET_TYPE_LOCAL_PAIRING_HANDSHAKE)
                .messageId(messageId)
                .command((short) this.messageId)
                //iv字段存放dhParamG字节
                .iv(getDevice().getPairingHandshakeSession().getDHParam().getDhParamG())
                //data字段存放dhParamP字节
                .data(getDevice().getPairingHandshakeSession().getDHParam().getDhParamP())
                //payload字段存放appPairingHandshakePubKey字节
                .payload(getDevice().getPairingHandshakeSession().getAppPairingHandshakePubKey());

        // Bit value 1 marks a ticket and bit value 2 marks a pin, so both give 3 and neither gives
        // 0. An empty ticket counts as absent, and a pin of 0 counts as no pin.
        byte flags = 0;
        if (!CommonUtil.isEmpty(ticket)) {
            XLog.d("XLinkLocalPairingHandshakeTask", "pair with ticket");
            flags |= 1;
            builder.key(ticket);
        }
        if (pinCode != 0) {
            XLog.d("XLinkLocalPairingHandshakeTask", "pair with pinCode");
            flags |= 2;
            byte[] encryptData = encryptPinCode(messageId, pinCode);
            if (CommonUtil.isEmpty(encryptData)) {
                // encryptPinCode has already set the error, and the null return makes buildRequest
                // return null.
                return null;
            }
            builder.encryptedPin(encryptData);
        }
        builder.flags(flags);
        return builder.build();
    }

    private byte[] encryptPinCode(int timestamp, short pinCode) {
        byte[] encryptData;
        try {
            // The 4-byte timestamp is AES-encrypted with the MD5 digest of the 2-byte pin. The
            // same timestamp is sent in plain as the packet's messageId.
            encryptData = AesHelper.encrypt(ByteUtil.intToByte(timestamp), ByteUtil.digestMD5(ByteUtil.shortToByte(pinCode)));
        } catch (Exception e) {
            e.printStackTrace();
            setError(new XLinkCoreException("encrypt timestamp fail", XLinkCoreErrorCode.ERROR_LOCAL_PAIRING_HANDSHAKE_FAIL, e));
            return null;
        }
        return encryptData;
    }

    @Override
    protected String getSubscribeTopic() {
        return ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/pairing/handshake/result", clientId);
    }

    @Override
    protected void handleResponse(byte[] payload) {
        // Unlike the session handshake, this reply is parsed directly with no decryption step.
        ResponsePacket response = ResponsePacketParser.parse(payload);
        // A reply with a different requestId, compared on its low 16 bits, returns without setting
        // a result or an error.
        if ((response.requestId & 0xffff) != messageId) {
            return;
        }
        if (response.isSuccess()) {
            // 解析配网信息
            updatePairingSession(response);
            if (getDevice().getProtocolVersion() >= ProtocolConstant.PACKET_PROTOCOL_VERSION_V6) {
                LocalDeviceManager.getInstance().subscribePairingTopics(getDevice());
            }
            // The result is the same hex token that updatePairingSession stores as the pairing
            // handshake session id.
            setResult(ByteUtil.bytesToHex(response.token));
        } else {
            setError(new XLinkCoreException("PairingHandshakeResponsePacket is invalid:" + response.code, XLinkCoreErrorCode.ERROR_LOCAL_PAIRING_HANDSHAKE_FAIL, response.code));
        }
    }

    private void updatePairingSession(ResponsePacket response) {
        // The token becomes the session id and the reply's data becomes the device public key,
        // both written into the device's pairing handshake session.
        getDevice().getPairingHandshakeSession().setPairingHandshakeSessionId(ByteUtil.bytesToHex(response.token));
        getDevice().getPairingHandshakeSession().setDevPairingHandshakePubKey(response.data);
        XLog.d("XLinkLocalPairingHandshakeTask",
                "parsePairingInfo: sessionId:" + getDevice().getPairingHandshakeSession().getPairingHandshakeSessionId()
                        + " P:" + ByteUtil.bytesToHex(getDevice().getPairingHandshakeSession().getDHParam().getDhParamP())
                        + " G:" + ByteUtil.byteToHex(getDevice().getPairingHandshakeSession().getDHParam().getDhParamG())
                        + " pub:" + ByteUtil.bytesToHex(getDevice().getPairingHandshakeSession().getAppPairingHandshakePubKey())
                        + " dev pub:" + ByteUtil.bytesToHex(getDevice().getPairingHandshakeSession().getDevPairingHandshakePubKey())
        );
    }

    /**
     * Defaults are a null ticket and pin 0, which buildHandshakeRequest treats as "not sent" and
     * leaves their flag bits clear.
     */
    public static class PairingHandshakeTaskBuilder extends Builder<PairingHandshakeTask, PairingHandshakeTaskBuilder, String> {
        private byte[] ticket;
        private short pinCode;

        private PairingHandshakeTaskBuilder() {
        }

        public PairingHandshakeTask create() {
            return new PairingHandshakeTask(this);
        }

        public PairingHandshakeTaskBuilder setPinCode(short pinCode) {
            this.pinCode = pinCode;
            return this;
        }

        public PairingHandshakeTaskBuilder setTicket(byte[] ticket) {
            this.ticket = ticket;
            return this;
        }

        public Task build() {
            return create();
        }
    }

    public static PairingHandshakeTaskBuilder newBuilder() {
        return new PairingHandshakeTaskBuilder();
    }
}
