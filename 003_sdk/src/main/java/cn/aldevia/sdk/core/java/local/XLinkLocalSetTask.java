/*
 * Sends a list of data points to one device over the local MQTT session and completes when the
 * reply with the matching message id arrives. Construction through the Builder stores the points
 * and takes a message id from the default task config. onStart finishes at once with the device
 * when there is nothing to send. Otherwise buildRequest encodes the points into a set packet
 * carrying that id and publishes it on the session's set topic. provideTopic names the result
 * topic, and handleResponse settles the task from the reply. The topics and the encryption key are
 * looked up from the device tag on each call.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.model.local.LocalPacketHeader;
import cn.aldevia.sdk.core.java.model.local.SetRequestPacket;
import cn.aldevia.sdk.core.java.model.tlv.local.LocalPacketHeaderCodec;
import cn.aldevia.sdk.core.java.model.tlv.local.LocalSetRequestPacketCodec;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * 局域网下发数据点任务
 */

public class XLinkLocalSetTask extends XLinkLocalEncryptMQTTTask<XLinkCoreDevice> {

    private static final String TAG = "XLinkLocalSetTask";

    private List<? extends XLinkDataPoint> dataPoints;
    private int msgId;

    private XLinkLocalSetTask(Builder builder) {
        super(builder);
        this.dataPoints = builder.dataPoints;
        // Fixed for the life of the task, so the id written into the request (cast to 16 bits) is
        // the same one handleResponse compares against.
        this.msgId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    public void onStart(Task<XLinkCoreDevice> task) {
        super.onStart(task);
        // A null or empty list is not treated as an error: the task succeeds with the device
        // itself.
        if (dataPoints == null || dataPoints.size() == 0) {
            setResult(getCoreDevice());
        }
    }

    @Override
    protected XLinkMQTTRepReqTask.Request buildRequest() {
        String sessionId = CoreDeviceHelper.getSessionId(getCoreDevice().getDeviceTag());
        // Without a local session id the topic cannot be built, so the task fails with the
        // session-not-exist code and null is returned instead of a request.
        if (StringUtil.isEmpty(sessionId)) {
            setError(new XLinkCoreException("local session is empty", XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST));
            return null;
        }

        // 组装 Topic 下的载荷
        byte[] dataPointBytes = XLinkDataPoint.packetDataPoints(dataPoints);

        // The packed points become the payload. The timestamp cast to int keeps only the low 32
        // bits of the millisecond clock.
        SetRequestPacket packet = SetRequestPacket.newBuilder()
                .setPacketType(ProtocolConstant.PACKET_TYPE_LOCAL_DATA_POINT_SET)
                .setMsgId((short) msgId)
                .setTimestamp((int) System.currentTimeMillis())
                .setHasDataPoint(true)
                .setDataPointNoneTemplate(true)
                .setPayload(dataPointBytes)
                .build();
        byte[] bytes = LocalSetRequestPacketCodec.encodePacket(packet);

        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        // QoS 1 without retain: the broker delivers at least once and keeps no copy for later
        // subscribers.
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        // The {session_id} placeholder is filled with the session id. The reply path is the same
        // with /result appended.
        request.topic = ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set", sessionId);
        request.payload = bytes;
        return request;
    }

    @Override
    protected String provideTopic() {
        // Repeats the session check of buildRequest, so a missing session fails the task from
        // either entry point.
        String sessionId = CoreDeviceHelper.getSessionId(getCoreDevice().getDeviceTag());
        if (StringUtil.isEmpty(sessionId)) {
            setError(new XLinkCoreException("local session is empty", XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST));
            return null;
        }
        return ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/datapoint/set/result", sessionId);
    }

    @Override
    protected void handleResponse(byte[] payload) {
        LocalPacketHeader localPacketHeader = LocalPacketHeaderCodec.decodeHeader(payload);
        // Replies with another id are ignored and the task keeps waiting. The header id is masked
        // to unsigned 16 bits, so a header id of -1 matches msgId 65535.
        if ((localPacketHeader.msgId & 0xffff) != msgId) {
            return;
        }

        if (localPacketHeader.isSuccess()) {
            setResult(getCoreDevice());
        } else {
            // The device's errorCode, cast to short, is folded into an SDK error code together
            // with the fixed arguments 1 and 13.
            int code = XLinkErrorCodeHelper.generateErrorCode(1, (short) 13, (short) localPacketHeader.errorCode);
            setError(new XLinkCoreException("set datapoint local fail", code));
        }
    }

    public int getMsgId() {
        return msgId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder extends XLinkLocalEncryptMQTTTask.Builder<XLinkLocalSetTask, Builder, XLinkCoreDevice> {

        private List<? extends XLinkDataPoint> dataPoints;

        private Builder() {
        }

        public Builder setDataPoints(List<? extends XLinkDataPoint> dataPoints) {
            this.dataPoints = dataPoints;
            return this;
        }

        @Override
        public XLinkLocalSetTask build() {
            return new XLinkLocalSetTask(this);
        }
    }

    @Nullable
    @Override
    protected byte[] getEncryptKey() {
        // Looked up anew on each call from the device tag; the annotation allows a null key.
        return CoreDeviceHelper.getSessionKey(getCoreDevice().getDeviceTag());
    }
}
