/*
 * Reads the current data points from a device over its local session. The request and result
 * topics are both built from the session id of the core device's tag. An empty session id fails
 * the task with PROTOCOL_FAIL_SESSION_NOT_EXIST, which the encrypted parent does not retry.
 * Payloads are encrypted and decrypted by the parent with the session key. A reply carrying this
 * task's message id yields either a data point list or, for a nonzero mode, an error code built
 * from that mode.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.model.codec.GetRequestCodec;
import cn.aldevia.sdk.core.java.model.codec.LocalDataPacketCodec;
import cn.aldevia.sdk.core.java.model.local.FlagStatusPacket;
import cn.aldevia.sdk.core.java.model.local.GetRequestPacket;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.TaskConfig;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * 从设备端获取最新的数据点
 */
public class XLinkLocalGetTask extends XLinkLocalEncryptMQTTTask<List<XLinkDataPoint>> {

    private static final String LOG_TAG = "XLinkLocalGetTask";

    /**
     * Fixed at creation from the default task config and used to match the reply.
     */
    private int messageId = TaskConfig.defaultConfig().getMessageId();

    private XLinkLocalGetTask(XLinkLocalGetTask.Builder builder) {
        super(builder);
    }

    @Override
    protected XLinkMQTTRepReqTask.Request buildRequest() {
        String sessionId = CoreDeviceHelper.getSessionId(getCoreDevice().getDeviceTag());
        if (StringUtil.isEmpty(sessionId)) {
            setError(new XLinkCoreException("local session is empty", XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST));
            return null;
        }
        // The request asks for data points without a template and is tagged with this task's
        // message id narrowed to short.
        GetRequestPacket requestPacket = GetRequestPacket.newBuilder()
                .setPacketType(ProtocolConstant.PACKET_TYPE_LOCAL_DATA_POINT_GET)
                .setDataPointNoneTemplate(true)
                .setTimestamp((int) System.currentTimeMillis())
                .setMsgId((short) messageId)
                .build();
        byte[] encodeBytes = GetRequestCodec.encode(requestPacket);
        String requestTopic = ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get", sessionId);
        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = requestTopic;
        request.payload = encodeBytes;
        return request;
    }

    @Override
    protected String provideTopic() {
        String sessionId = CoreDeviceHelper.getSessionId(getCoreDevice().getDeviceTag());
        if (StringUtil.isEmpty(sessionId)) {
            setError(new XLinkCoreException("local session is empty", XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST));
            return null;
        }
        return ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/get/result", sessionId);
    }

    @Override
    protected void handleResponse(byte[] payload) {
        FlagStatusPacket responsePacket = LocalDataPacketCodec.decode(payload);
        // Replies to other requests on the same session topic are ignored. The mask compares the
        // short id as unsigned, so for example -1 becomes 65535.
        if ((responsePacket.msgId & 0xFFFF) != messageId) {
            return;
        }
        if (responsePacket.isModeZero()) {
            List<XLinkDataPoint> dataPoints = new ArrayList<>();
            // Bit 6 clear means a successful reply with no data points, so the result is an empty
            // list, never null.
            if (responsePacket.isBit6Set()) {
                dataPoints = XLinkDataPoint.parseDataPoints(responsePacket.dataB, 1);
            }
            setResult(dataPoints);
        } else {
            // The reply mode is placed in the error code after the fixed values 1 and 15.
            int errorCode = XLinkErrorCodeHelper.generateErrorCode(1, (short) 15, (short) responsePacket.mode);
            setError(new XLinkCoreException("get datapoint local is invalid", errorCode));
        }
    }

    @Override
    protected @Nullable
    byte[] getEncryptKey() {
        // The session key for the device tag, which the parent uses to encrypt the request and
        // decrypt the reply.
        return CoreDeviceHelper.getSessionKey(getCoreDevice().getDeviceTag());
    }

    public int getMsgId() {
        return messageId;
    }

    public static XLinkLocalGetTask.Builder newBuilder() {
        return new XLinkLocalGetTask.Builder();
    }

    @SuppressWarnings("unchecked")
    public static class Builder extends XLinkLocalEncryptMQTTTask.Builder<XLinkLocalGetTask, XLinkLocalGetTask.Builder, List<XLinkDataPoint>> {
        private Builder() {
        }

        @Override
        public XLinkLocalGetTask build() {
            return new XLinkLocalGetTask(this);
        }
    }
}
