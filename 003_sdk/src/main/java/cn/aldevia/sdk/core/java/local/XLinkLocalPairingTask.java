/*
 * Runs the pairing step that follows the handshake. It needs a handshake session id for the
 * device's MAC, publishes a pairing request carrying only the message id and packet type on that
 * session's pairing topic, and encrypts with the handshake session key. handleResponse decodes a
 * status packet. On success it asks the device manager to confirm the pairing with the returned
 * pairing id and signature, removes the handshake session for the device tag, and completes with a
 * pairing result. Otherwise it fails with a derived error code, and some error codes turn off
 * retries.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.inner.PairingReadable;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.model.codec.OptionalFieldCodec;
import cn.aldevia.sdk.core.java.model.codec.PairingRequestCodec;
import cn.aldevia.sdk.core.java.model.local.PairingRequestPacket;
import cn.aldevia.sdk.core.java.model.local.StatusPacket;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import org.jetbrains.annotations.Nullable;

public class XLinkLocalPairingTask extends XLinkLocalEncryptMQTTTask<XLinkCorePairingResult> {

    private static final String TAG = "XLinkLocalPairingTask";

    /**
     * Set once from the shared counter and written into the request as a short; replies are not
     * checked against it here.
     */
    private int messageId;

    private XLinkLocalPairingTask(Builder builder) {
        super(builder);
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    public String getTaskName() {
        return XLinkLocalPairingTask.class.getSimpleName();
    }

    @Override
    protected XLinkMQTTRepReqTask.Request buildRequest() {
        //检查会话信息
        String pairingSessionId = CoreDeviceHelper.getHandshakeSessionId(getCoreDevice().getMacAddress());
        if (StringUtil.isEmpty(pairingSessionId)) {
            return null;
        }
        //组装配对请求包
        PairingRequestPacket packet = buildPairingRequest();
        // Null only when the device manager has no pairing record for this device.
        if (packet == null) {
            return null;
        }
        //对数据序列化
        byte[] msgContent = PairingRequestCodec.encode(packet);
        // 获取完整的MQTT请求包
        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;

        // The topic is keyed by the handshake session id rather than by a client id.
        request.topic = ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing", pairingSessionId);
        request.payload = msgContent;

        return request;
    }

    //准备配对会话信息
    private PairingReadable prepareForPairing() {
        PairingReadable readable = XLinkCoreDeviceManager.getInstance()
                .getPairing(getCoreDevice().getDeviceTag(), getCoreDevice().getMacAddress());
        XLog.d(TAG, "prepareForPairing device [" + getCoreDevice().getMacAddress() + "]:"
                + (readable == null ? null : readable.getHandshakeSession()));
        return readable;
    }

    private PairingRequestPacket buildPairingRequest() {
        PairingRequestPacket packet = null;
        PairingReadable readable = prepareForPairing();
        if (readable == null) {
            return packet;
        }
        // The packet holds only the message id and packet type; the record fetched above serves
        // only as a presence check.
        PairingRequestPacket.Builder builder = PairingRequestPacket.newBuilder()
                .setMsgId((short) messageId)
                .setPacketType(ProtocolConstant.PACKET_TYPE_LOCAL_PAIRING)
                ;

        packet = builder.build();
        return packet;
    }

    @Override
    protected String provideTopic() {
        // Uses the same MAC-based session id lookup as buildRequest; with no session, no result
        // topic is provided.
        String pairingSessionId = CoreDeviceHelper.getHandshakeSessionId(getCoreDevice().getMacAddress());
        if (StringUtil.isEmpty(pairingSessionId)) {
            return null;
        }
        return ProtocolConstant.buildPairingSessionTopic("$xlink/device/{pairing_session_id}/pairing/result", pairingSessionId);
    }

    @Override
    protected void handleResponse(byte[] response) {
        StatusPacket statusPacket = OptionalFieldCodec.decode(response);
        // On an OK status, lenB is passed to confirmPairing as the pairing id and payload as the
        // signature; only if the manager accepts them is the handshake session removed and the
        // task completed.
        if (statusPacket.isStatusOk()) {
            // 配对成功 更新配对持久化会话信息
            if (XLinkCoreDeviceManager.getInstance().confirmPairing(
                    getCoreDevice().getMacAddress(), statusPacket.lenB, statusPacket.payload)) {
                //remove session handshake info
                XLinkCoreDeviceManager.getInstance().removeSession(getCoreDevice().getDeviceTag());

                // Looked up by MAC only to log the stored pairing after confirmation.
                PairingReadable readable = XLinkCoreDeviceManager.getInstance().findPairing(getCoreDevice().getMacAddress());
                XLog.d(TAG, "pairing success device [" + getCoreDevice().getMacAddress() + "]:" + readable);
                setResult(buildResult(statusPacket));
            } else {
                setError(new XLinkCoreException("pairing fail cause updating pairing session fail",
                        XLinkErrorCodes.PROTOCOL_FAIL_PAIRING_NOT_EXIST));
            }
        } else {
            XLog.d(TAG, "pairing fail device [" + getCoreDevice().getMacAddress() + "]");

            // A failing device status is mapped, with the fixed values 1 and 6, into an SDK error
            // code.
            int code = XLinkErrorCodeHelper.generateErrorCode(
                    1,
                    (short) 6,
                    (short) statusPacket.status);
            setError(new XLinkCoreException("pairing fail", code));
        }
    }

    @Nullable
    @Override
    protected byte[] getEncryptKey() {
        // 配对请求使用握手建立的会话密钥
        return CoreDeviceHelper.getHandshakeSessionKey(getCoreDevice().getMacAddress());
    }

    @Override
    public boolean onRetry(Task.Result<XLinkCorePairingResult> lastResult) {
        if (lastResult.error != null) {
            // Reaching the pairing limit or failing to encrypt or decrypt the handshake ends the
            // task without retry; any other error, or a result with no error, falls back to the
            // parent's retry rule.
            switch (XLinkErrorCodeHelper.getErrorCodeFromException(lastResult.error)) {
                case XLinkErrorCodes.PAIRING_LOCAL_FAIL_REACH_PAIRING_LIMIT:
                case XLinkErrorCodes.PROTOCOL_FAIL_DECRYPT_PAIRING_HANDSHAKE:
                case XLinkErrorCodes.PROTOCOL_FAIL_ENCRYPT_PAIRING_HANDSHAKE:
                    return false;
                default:
                    break;
            }
        }
        return super.onRetry(lastResult);
    }

    private XLinkCorePairingResult buildResult(StatusPacket packet) {
        // status goes both to the constructor and to setResult; the pairing id comes from lenB and
        // the signature from payload, the same values passed to confirmPairing.
        XLinkCorePairingResult result = new XLinkCorePairingResult(packet.status);
        result.setPairingId(packet.lenB);
        result.setResult(packet.status);
        result.setPairingSignature(packet.payload);
        return result;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkLocalEncryptMQTTTask.Builder<XLinkLocalPairingTask, Builder, XLinkCorePairingResult> {

        private Builder() {
        }

        @Override
        public XLinkLocalPairingTask build() {
            return new XLinkLocalPairingTask(this);
        }
    }
}
