/*
 * Opens an encrypted local session with a paired device over the local MQTT broker. onStart
 * resolves the device's MQTT client id. buildRequest then makes sure the device has a local
 * session, packs its Diffie-Hellman prime, generator and app public key into a key packet,
 * AES-encrypts that packet and publishes it on the handshake topic. handleResponse decrypts the
 * reply with the same key and drops replies for other requests. On success it stores the device
 * public key, session id and protocol type in the session held by SessionManager, derives the
 * session key and subscribes to the session topics. Failed parameters, encryption, decryption or
 * session opening are never retried.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.crypto.AesHelper;
import cn.aldevia.sdk.core.java.local.packet.DataPacket;
import cn.aldevia.sdk.core.java.local.packet.DataPacketEncoder;
import cn.aldevia.sdk.core.java.local.packet.KeyPacket;
import cn.aldevia.sdk.core.java.local.packet.KeyPacketEncoder;
import cn.aldevia.sdk.core.java.local.packet.PairElement;
import cn.aldevia.sdk.core.java.local.packet.ResultPacket;
import cn.aldevia.sdk.core.java.local.packet.ResultPacketDecoder;
import cn.aldevia.sdk.core.java.mqtt.LocalMqttBroker;
import cn.aldevia.sdk.core.java.mqtt.MqttClient;
import cn.aldevia.sdk.core.java.mqtt.MqttRequestTask;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.SessionManager;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreLocalOpenSessionOpt;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

public class LocalSessionOpenTask extends LocalMqttTask<XLinkCoreOpenLocalSessionResult> {
    /**
     * Taken once per task from TaskConfig. It is sent as the packet flags, cast to short, and
     * compared with the low 16 bits of the reply's sequence, so replies meant for other handshakes
     * are ignored.
     */
    private int messageId = TaskConfig.defaultConfig().getMessageId();
    private String clientId;
    /**
     * Set in buildAuthData only for protocol V6 and above, and reused on success to subscribe the
     * session topics; it stays 0 for older protocols.
     */
    private int handshakeId;
    private LocalSessionOpenTask(LocalSessionOpenTaskBuilder builder) {
        super(builder);
    }

    public String getTaskName() {
        return "XLinkLocalOpenSessionTask";
    }

    /**
     * 使用现有配网参数准备本地session
     * @return session是否可用
     */
    private boolean ensureLocalSession() {
        //必须有配网参数
        if (!getDevice().isReadyForLocalConnection()) {
            XLog.d(getTaskName(), "device is not ready for connection:"+getDevice().getPairingSession());
            setError(new XLinkCoreException("device not ready for local connection",XLinkCoreErrorCode.ERROR_LOCAL_PAIRING_INVALID_PARAM));
            return false;
        }
        //查看session是否存在
        XLinkCoreDevice.LocalSession session = SessionManager.getInstance().getLocalSession(ByteUtil.bytesToHex(getDevice().getMac()));
        // Sessions are keyed by the hex string of the device MAC. A missing or invalid session is
        // rebuilt from the pairing id and signature. A valid one is attached to the device so that
        // buildAuthData reads it through getDevice().getLocalSession().
        if (session == null || !session.isLocalSessionValid()) {
            try {
                //创建并设置session
                XLinkCoreLocalOpenSessionOpt opt = new XLinkCoreLocalOpenSessionOpt();
                opt.setPairingId(getDevice().getPairingSession().getPairingId());
                opt.setPairingSignature(getDevice().getPairingSession().getPairingSignature());
                // Expected to fill the device's local session with the DH parameters and app
                // public key that buildAuthData reads. Any exception becomes
                // ERROR_LOCAL_OPEN_SESSION_FAIL, which onRetry treats as final.
                getDevice().prepareForLocalConnection(opt);
                XLog.d(getTaskName(), "prepareForLocalConnection:"+getDevice().getLocalSession());
                XLog.d(getTaskName(), "use PairingSession:" + getDevice().getPairingSession());
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                setError(new XLinkCoreException("prepare for session fail", XLinkCoreErrorCode.ERROR_LOCAL_OPEN_SESSION_FAIL, e));
                return false;
            }
        } else {
            getDevice().setLocalSession(session);
            XLog.d(getTaskName(), "local session exist:"+session);
            return true;
        }
    }

    @Override
    protected String createCategoryTaskId(Task.Builder builder) {
        XLinkCoreDevice xLinkCoreDevice = ((LocalSessionOpenTaskBuilder) builder).getDevice();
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
    public void onStart(Task<XLinkCoreOpenLocalSessionResult> task) {
        super.onStart(task);
        // The client id fills the {client_id} placeholder in both buildRequest and
        // getSubscribeTopic, so it has to be resolved before either of them runs.
        clientId = LocalMqttBroker.getInstance().getClientIdForDevice(getDevice());
        if (clientId == null) {
            setError(new XLinkCoreException(getDevice().getClientInfo() + " client id is null", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INVALID_PARAMS));
            return;
        }
    }

    @Override
    protected MqttRequestTask.MqttRequest buildRequest() {
        //构造发送信息
        DataPacket request = buildAuthData();
        // A null packet means ensureLocalSession or the encryption step has already recorded the
        // error.
        if (request == null) {
            return null;
        }
        byte[] payload = DataPacketEncoder.encode(request);
        MqttRequestTask.MqttRequest mqttRequest = new MqttRequestTask.MqttRequest();
        mqttRequest.qos = MQTTQoS.AT_LEAST_ONCE;
        mqttRequest.retain = false;
        mqttRequest.topic = ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake", clientId);
        mqttRequest.payload = payload;
        return mqttRequest;
    }

    private DataPacket buildAuthData() {
        //检查配网参数和session
        if (!ensureLocalSession()) {
           return null;
        }
        try {
            //获取session，构造DHParam和PubKey
            int sessionId = (int) System.currentTimeMillis();
            KeyPacket keyPacket = KeyPacket.newBuilder()
                    .sessionId(sessionId)
                    .dhP(getDevice().getLocalSession().getDHParam().getDhParamP())
                    .dhG(getDevice().getLocalSession().getDHParam().getDhParamG())
                    .publicKey(getDevice().getLocalSession().getAppSessionPubKey())
                    .build();
            byte[] bytes = KeyPacketEncoder.encode(keyPacket);
            // The AES key is the 16-byte MD5 digest of the pairing signature. handleResponse uses
            // the same key to decrypt the reply.
            bytes = AesHelper.encrypt(bytes, ByteUtil.digestMD5(getDevice().getPairingSession().getPairingSignature()));
            PairElement element;
            // For V6 and above, a topic id is obtained from LocalDeviceManager with the value 9
            // and sent as the pair (handshakeId, 9). Older protocols send (0, 0).
            if (getDevice().getProtocolVersion() >= ProtocolConstant.PACKET_PROTOCOL_VERSION_V6) {
                  handshakeId = LocalDeviceManager.getInstance().getInitTopicId2(getDevice(),9);
                element = new PairElement.Builder().setFirst(handshakeId).setSecond(9).build();
            } else {
                element = new PairElement.Builder().setFirst(0).setSecond(0).build();
            }

            //打包
            DataPacket request = DataPacket.builder().kind(ProtocolConstant.PACKET_TYPE_LOCAL_SESSION_HANDSHAKE)
                    .flags((short) messageId)
                    .messageId(sessionId)
                    .deviceId(getDevice().getPairingSession().getPairingId())
                    .data(bytes)
                    .element(element)
                    .build();
            return request;
        } catch (Exception e) {
            e.printStackTrace();
            setError(new XLinkCoreException("encrypt authData error:", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_ENCRYPT_FAIL, e));
            return null;
        }

    }

    @Override
    protected String getSubscribeTopic() {
        return ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake/result", clientId);
    }

    @Override
    protected void handleResponse(byte[] payload) {
        byte[] bytes = null;
        try {
            // A decrypt exception is reported as DECRYPT_FAIL and an empty result as
            // OPEN_SESSION_FAIL. Neither is retried.
            bytes = AesHelper.decrypt(payload, ByteUtil.digestMD5(getDevice().getPairingSession().getPairingSignature()));
        } catch (Exception e) {
            e.printStackTrace();
            setError(new XLinkCoreException("decrypt authData error:", XLinkCoreErrorCode.ERROR_LOCAL_SESSION_DECRYPT_FAIL, e));
            return ;
        }
        if (CommonUtil.isEmpty(bytes)) {
            setError(new XLinkCoreException("decrypt authData error:", XLinkCoreErrorCode.ERROR_LOCAL_OPEN_SESSION_FAIL));
            return;
        }
        ResultPacket resultPacket = ResultPacketDecoder.decode(bytes);
        // A reply whose sequence differs in its low 16 bits returns without a result or an error,
        // so the task keeps waiting for a matching reply.
        if ((resultPacket.sequence & 0xffff) != messageId) {
            return;
        }
        if (resultPacket.isSuccess()) {
            // The session is read again from SessionManager, not from the device. If the MAC has
            // no entry, a reply that reports success still fails the task.
            XLinkCoreDevice.LocalSession localSession = SessionManager.getInstance().getLocalSession(ByteUtil.bytesToHex(getDevice().getMac()));
            if (localSession == null) {
                setError(new XLinkCoreException("session request success but session not exist", XLinkCoreErrorCode.ERROR_LOCAL_OPEN_SESSION_FAIL));
                return;
            }
            // 解析Session信息
            localSession.setDevSessionPubKey(resultPacket.payload);
            localSession.setSessionId(ByteUtil.bytesToHex(resultPacket.token).toLowerCase());
            localSession.setNetworkProtocolType(resultPacket.reserved);
            // The session key is derived only after the device public key, session id and protocol
            // type from this reply have been stored.
            localSession.genSessionKey();
            XLog.i(getTaskName(), "update local session :" + getDevice().getLocalSession());
            XLinkCoreOpenLocalSessionResult result = buildResult(resultPacket);
            // Uses the handshakeId recorded in buildAuthData, so this step relies on buildRequest
            // having run for this task.
            if (getDevice().getProtocolVersion() >= ProtocolConstant.PACKET_PROTOCOL_VERSION_V6) {
                LocalDeviceManager.getInstance().subscribeSessionTopics(getDevice(),handshakeId);
            }
            // setResult runs after the topic subscriptions are requested. The subscriptions
            // complete asynchronously and may still be pending.
            setResult(result);
        } else {
            setError(new XLinkCoreException("SessionHandshakeResponsePacket is invalid", XLinkCoreErrorCode.ERROR_LOCAL_OPEN_SESSION_FAIL, resultPacket.code));
        }
    }

    @Override
    public boolean onRetry(Task.Result<XLinkCoreOpenLocalSessionResult> result) {
        // Only these four error codes stop retries. Every other outcome, including a null client
        // id, is passed to the base class to decide.
        if (result != null && result.error != null && result.error instanceof XLinkCoreException) { // 非重试的错误码
            XLinkCoreException exception = (XLinkCoreException) result.error;
            if (exception.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_PAIRING_INVALID_PARAM
                    || exception.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_SESSION_ENCRYPT_FAIL
                    || exception.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_SESSION_DECRYPT_FAIL
                    || exception.getErrorCode() == XLinkCoreErrorCode.ERROR_LOCAL_OPEN_SESSION_FAIL) {
                return false;
            }
        }
        return super.onRetry(result);
    }

    /**
     * The session id is the lower-case hex of the token, the same string stored in the local
     * session. Subscribing the datapoint-sync and disconnect topics is asynchronous and a failure
     * is only logged, so the result is returned whatever the subscription outcome.
     */
    private XLinkCoreOpenLocalSessionResult buildResult(ResultPacket resultPacket) {
        XLinkCoreOpenLocalSessionResult result = new XLinkCoreOpenLocalSessionResult();
        result.setCommType(resultPacket.reserved);
        result.setSessionId(ByteUtil.bytesToHex(resultPacket.token).toLowerCase());
        result.setDevSessionPubKey(resultPacket.payload);

        // 订阅数据点同步和设备断开的主题
        String[] topics = new String[]{
                ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/sync", result.getSessionId()),
                ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/disconnect", clientId)};
        getClient().subscribe(topics, MQTTQoS.AT_LEAST_ONCE, new MqttClient.SubscribeCallback() {
            @Override
            public void onSuccess() {
                XLog.d(getTaskName(), "subscribeTopic onSuccess: $xlink/device/{session_id}/datapoint/sync");
            }

            @Override
            public void onFailure(Throwable exception) {
                XLog.e(getTaskName(), "subscribeTopic fail", exception);
            }
        });
        return result;
    }

    /**
     * Only reachable through newBuilder(). build() returns the same task as create(), typed as a
     * raw Task.
     */
    public static class LocalSessionOpenTaskBuilder extends Builder<LocalSessionOpenTask, LocalSessionOpenTaskBuilder, XLinkCoreOpenLocalSessionResult> {
        private LocalSessionOpenTaskBuilder() {
        }

        public LocalSessionOpenTask create() {
            return new LocalSessionOpenTask(this);
        }

        public Task build() {
            return create();
        }
    }

    public static LocalSessionOpenTaskBuilder newBuilder() {
        return new LocalSessionOpenTaskBuilder();
    }
}
