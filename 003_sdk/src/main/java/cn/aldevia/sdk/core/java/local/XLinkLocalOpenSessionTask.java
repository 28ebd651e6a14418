/*
 * Opens an encrypted local session with a paired device over the local MQTT client. The handshake
 * request carries auth data (a timestamp, DH parameters and the app's session public key)
 * encrypted with AES, using the MD5 digest of the pairing session key as the key. The reply on the
 * handshake result topic is decrypted with the same key and matched by message id. On success the
 * session is stored in XLinkCoreDeviceManager, its topics are subscribed and the session is
 * returned. A failure status deletes the stored pairing. Both topics are built from the client id
 * that onStart looks up.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.constant.CoreConstant;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.encrypt.AESHelper;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.inner.SessionReadable;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.model.codec.OptionalFlagCodec;
import cn.aldevia.sdk.core.java.model.codec.SessionHandshakeAuthCodec;
import cn.aldevia.sdk.core.java.model.codec.SessionHandshakeRequestCodec;
import cn.aldevia.sdk.core.java.model.local.ConfigResponsePacket;
import cn.aldevia.sdk.core.java.model.local.SessionHandshakeAuthPacket;
import cn.aldevia.sdk.core.java.model.local.SessionHandshakeRequestPacket;
import cn.aldevia.sdk.core.java.model.local.TopicRangeFrame;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.MqttClientInterface;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.core.protocol.ProtocolManager;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import java.security.GeneralSecurityException;

import org.jetbrains.annotations.NotNull;

public class XLinkLocalOpenSessionTask extends XLinkLocalMQTTTask<XLinkCoreOpenLocalSessionResult> {
    private static final String TAG = "XLinkLocalOpenSessionTask";

    /**
     * Sent in the handshake as a short and compared with the reply's id; it is taken once per
     * instance from the default TaskConfig, so every request built by this task carries the same
     * id.
     */
    private int messageId;
    private String clientId;
    /**
     * Topic id start chosen while building a V6+ handshake; it is kept so that handleResponse
     * subscribes device topics from the same start the device was sent.
     */
    private int initTopicId;

    private XLinkLocalOpenSessionTask(Builder builder) {
        super(builder);
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    private SessionReadable getSessionReadable() {
        SessionReadable result;
        // No handshake can be built without a valid pairing for this MAC address; the error set
        // here makes buildHandshakePacket and buildRequest return null.
        if (!CoreDeviceHelper.isPairingSessionValid(getCoreDevice().getMacAddress())) {
            XLog.d(TAG, "device is not ready for connection");
            setError(new XLinkCoreException("device not ready for local connection", XLinkErrorCodes.PROTOCOL_FAIL_PAIRING_NOT_EXIST));
            return null;
        }

        // The session is obtained by device tag, and its DH parameters and public key go into the
        // encrypted auth data.
        result = XLinkCoreDeviceManager.getInstance().getOrCreateSession(getCoreDevice().getDeviceTag());
        XLog.d(TAG, "using pair session:");
        CoreDeviceHelper.printPairingSession(TAG, getCoreDevice().getMacAddress());
        XLog.d(TAG, "generated local session:" + result);

        return result;
    }

    @Override
    public void onStart(Task<XLinkCoreOpenLocalSessionResult> task) {
        super.onStart(task);
        clientId = XLinkCoreDeviceManager.getInstance().getClientIdByTag(getCoreDevice().getDeviceTag());
        // A missing client id fails the task, because both the request topic and the result topic
        // are built from it.
        if (clientId == null) {
            setError(new XLinkCoreException(getCoreDevice().getDeviceTag() + " client id is null", XLinkErrorCodes.MQTT_FAIL_CLIENT_PARAMS_NOT_EXIST));
            return;
        }
    }

    @Override
    protected Request buildRequest() {
        SessionHandshakeRequestPacket packet = buildHandshakePacket();
        // Null means an error was already set, either by getSessionReadable or by the encryption
        // failure branch.
        if (packet == null) {
            return null;
        }
        byte[] payload = SessionHandshakeRequestCodec.encode(packet);
        Request request = new Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake", clientId);
        request.payload = payload;
        return request;
    }

    private SessionHandshakeRequestPacket buildHandshakePacket() {
        SessionReadable readable = getSessionReadable();
        if (readable != null) {
            try {
                // The cast keeps only the low 32 bits of the millisecond clock; the same value
                // goes into both the encrypted auth data and the plain packet.
                int ts = (int) System.currentTimeMillis();
                SessionHandshakeAuthPacket cmd = SessionHandshakeAuthPacket.newBuilder()
                        .setTimestamp(ts)
                        .setDHParamP(readable.getDHParamP())
                        .setDHParamG(readable.getDHParamG())
                        .setAppSessionPubKey(readable.getAppSessionPubKey())
                        .build();
                byte[] authCmd = SessionHandshakeAuthCodec.encode(cmd);
                byte[] pairingKey = CoreDeviceHelper.getPairingSessionKey(getCoreDevice().getMacAddress());
                // The AES key is the 16-byte MD5 digest of the pairing key, whatever the key's
                // length; handleResponse derives the same key to decrypt the reply.
                byte[] authEncrypted = AESHelper.encrypt(authCmd, ByteUtil.digestMD5(pairingKey));

                TopicRangeFrame frame = null;

                // V6+ devices get a topic range, with topicsSize from ProtocolManager and
                // initTopicId from the device manager for that size; older devices get a frame
                // with both values zero.
                if (getCoreDevice().getProtocolVersion() >= ProtocolConstant.PACKET_PROTOCOL_VERSION_V6) {
                    int topicsSize = ProtocolManager.getInstance().getTopicId(getCoreDevice().getDeviceTag());
                    initTopicId = XLinkCoreDeviceManager.getInstance().getInitTopicId(getCoreDevice(), topicsSize);
                    frame = new TopicRangeFrame.Builder()
                            .setInitTopicId(initTopicId)
                            .setTopicsSize(topicsSize)
                            .build();
                } else {
                    frame = new TopicRangeFrame.Builder()
                            .setInitTopicId(0)
                            .setTopicsSize(0)
                            .build();
                }

                return SessionHandshakeRequestPacket.newBuilder()
                        .setPacketType(ProtocolConstant.PACKET_TYPE_LOCAL_SESSION_HANDSHAKE)
                        .setMsgId((short) messageId)
                        .setTimestamp(ts)
                        .setPairingId(CoreDeviceHelper.getPairingSessionId(getCoreDevice().getMacAddress()))
                        .setAuthData(authEncrypted)
                        .setTopicRangeFrame(frame)
                        .build();
            } catch (GeneralSecurityException e) {
                // An encryption failure disconnects the device with the communication-exception
                // reason and sets PROTOCOL_FAIL_ENCRYPT_PAIRING, which onRetry does not retry.
                e.printStackTrace();
                XLinkCoreDeviceManager.getInstance().disconnectDeviceByTag(CoreConstant.DISCONNECT_REASON_COMMUNICATION_EXCEPTION, getCoreDevice().getDeviceTag());
                setError(new XLinkCoreException("encrypt authData error:", XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_PAIRING, e));
            }
        }
        return null;
    }

    @Override
    protected String provideTopic() {
        return ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/session/handshake/result", clientId);
    }

    @Override
    protected void handleResponse(byte[] payload) {
        byte[] decode = null;
        try {
            // Decryption uses the same MD5-derived pairing key as the request; a failure
            // disconnects the device and sets PROTOCOL_FAIL_DECRYPT_PAIRING, which is also not
            // retried.
            decode = AESHelper.decrypt(payload, ByteUtil.digestMD5(CoreDeviceHelper.getPairingSessionKey(getCoreDevice().getMacAddress())));
        } catch (GeneralSecurityException e) {
            XLog.d(TAG, e);
            XLinkCoreDeviceManager.getInstance().disconnectDeviceByTag(CoreConstant.DISCONNECT_REASON_COMMUNICATION_EXCEPTION, getCoreDevice().getDeviceTag());
            setError(new XLinkCoreException("decrypt authData error:", XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_PAIRING, e));
            return;
        }
        ConfigResponsePacket rsp = OptionalFlagCodec.decode(decode);
        // Masking to 16 bits undoes the short cast sent in the packet. For example, messageId
        // 40000 goes out as -25536, and -25536 & 0xffff gives 40000 again. A reply with another id
        // is dropped without setting a result or an error.
        if ((rsp.msgId & 0xffff) != (messageId)) {
            return;
        }

        if (rsp.isStatusOk()) {
            // dataA is stored as a lower-case hex string together with dataB; a false return fails
            // the task with PROTOCOL_FAIL_SESSION_NOT_EXIST.
            if (XLinkCoreDeviceManager.getInstance().setupSession(getCoreDevice().getDeviceTag(), ByteUtil.bytesToHex(rsp.dataA).toLowerCase(), rsp.dataB)) {
                // The session is read back after setup, so the result and the subscriptions use
                // the stored values.
                SessionReadable readable = XLinkCoreDeviceManager.getInstance().getSession(getCoreDevice().getDeviceTag());
                XLog.i(TAG, "update local session :" + readable);
                XLinkCoreOpenLocalSessionResult result = new XLinkCoreOpenLocalSessionResult(readable);
                // Subscriptions are issued before setResult. Their callbacks only log, so a failed
                // subscription does not change the task's result.
                subscribeSessionTopics(readable);

                if (getCoreDevice().getProtocolVersion() >= ProtocolConstant.PACKET_PROTOCOL_VERSION_V6) {
                    // 订阅设备topics
                    XLinkCoreDeviceManager.getInstance().subscribeDeviceTopics(getCoreDevice().getDeviceTag(), initTopicId);
                }

                setResult(result);
            } else {
                setError(new XLinkCoreException("session open fail cause updating session fail", XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST));
            }
        } else {
            // The device's status is folded into an error code together with the fixed parts 1 and
            // 9, and the stored pairing for this MAC address is removed before the error is set.
            int errorCode = XLinkErrorCodeHelper.generateErrorCode(1, (short) 9, (short) rsp.status);
            XLinkCoreDeviceManager.getInstance().removePairing(getCoreDevice().getMacAddress());
            setError(new XLinkCoreException("session open fail and delete old pairing info", errorCode));
        }
    }

    @Override
    public boolean onRetry(Result<XLinkCoreOpenLocalSessionResult> result) {
        // Retries stop for the four SESSION_HANDSHAKE_LOCAL_FAIL codes, the pairing encryption and
        // decryption failures, and a failed session setup. Other errors go to the parent, which
        // also stops on a missing device.
        if (result != null && result.error != null) {
            switch (XLinkErrorCodeHelper.getErrorCodeFromException(result.error)) {
                case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_UNKNOWN_PAIRING_ID:
                case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_VERIFY:
                case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_DH_PARAMS_INVALID:
                case XLinkErrorCodes.SESSION_HANDSHAKE_LOCAL_FAIL_PUBLIC_KEY_INVALID:
                case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_PAIRING:
                case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_PAIRING:
                case XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST:
                    return false;
                default:
                    break;
            }
        }
        return super.onRetry(result);
    }

    // sync and disconnect
    private void subscribeSessionTopics(@NotNull SessionReadable readable) {
        // The session's datapoint sync topic and the client's disconnect topic are subscribed in
        // one call at AT_LEAST_ONCE.
        getMQTTClientTask().subscribe(new String[]{
                        ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/sync", readable.getSessionId()),
                        ProtocolConstant.buildClientTopic("$xlink/device/{client_id}/disconnect", clientId),
                },
                MQTTQoS.AT_LEAST_ONCE,
                new MqttClientInterface.SubscribeCallback() {
                    @Override
                    public void onSuccess() {
                        XLog.d(TAG, "subscribeTopic onSuccess: $xlink/device/{session_id}/datapoint/sync");
                    }

                    @Override
                    public void onFailure(Throwable value) {
                        XLog.e(TAG, "subscribeTopic fail", value);
                    }
                });
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkLocalMQTTTask.Builder<XLinkLocalOpenSessionTask, Builder, XLinkCoreOpenLocalSessionResult> {

        private Builder() {
        }

        /**
         * The builder inherits the local defaults of no retries and the configured local timeout,
         * and build passes itself to the private constructor.
         */
        @Override
        public XLinkLocalOpenSessionTask build() {
            return new XLinkLocalOpenSessionTask(this);
        }
    }
}
