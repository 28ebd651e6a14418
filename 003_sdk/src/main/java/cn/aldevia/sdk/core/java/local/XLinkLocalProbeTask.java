/*
 * Reads data point values from a device over the local encrypted MQTT session. buildRequest packs
 * the requested indexes, the template flag, a message id and a timestamp into a probe model and
 * publishes it on the session's probe topic. handleResponse parses the probe result from the
 * matching result topic into a list of data points or an error. Both topics and the encryption key
 * come from the session stored under the device tag, so a device without a session gets no
 * request.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.java.model.local.TlvProbe;
import cn.aldevia.sdk.core.java.model.local.TlvProbeResult;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.TaskConfig;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkLocalProbeTask extends XLinkLocalEncryptMQTTTask<List<XLinkDataPoint>> {


    private int messageId;
    /**
     * Kept so that buildRequest reads dpIndexs and dpTemplate when the request is built, not when
     * the task is constructed.
     */
    private Builder builder;

    public XLinkLocalProbeTask(Builder builder) {
        super(builder);
        this.builder = builder;
        // One id per task; every request built by this task carries it, and replies are matched
        // against it.
        messageId = TaskConfig.defaultConfig().getMessageId();
    }

    @Override
    protected XLinkMQTTRepReqTask.Request buildRequest() {
        String sessionId = CoreDeviceHelper.getSessionId(getCoreDevice().getDeviceTag());
        // No session id means no topic to publish on, so no request is returned.
        if (StringUtil.isEmpty(sessionId)) {
            return null;
        }

        TlvProbe tlvProbe = new TlvProbe()
                .setDpIndexs(builder.dpIndexs)
                .setDpTemplate(builder.dpTemplate)
                .setMsgId((short) messageId)
                .setTimeStamp((int) System.currentTimeMillis());

        // The probe model is serialised through ModelActionManager into the request payload.
        byte[] encryptData = ModelActionManager.packetModel2Bytes(tlvProbe);
        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/probe", sessionId);
        request.payload = encryptData;
        return request;
    }

    @Override
    protected String provideTopic() {
        String sessionId = CoreDeviceHelper.getSessionId(getCoreDevice().getDeviceTag());
        if (StringUtil.isEmpty(sessionId)) {
            return null;
        }
        return ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/probe/result", sessionId);
    }

    @Override
    protected void handleResponse(byte[] response) {
        TlvProbeResult tlvProbeResult = ModelActionManager.parseBytes(TlvProbeResult.class, response);
        // A reply that cannot be parsed fails the task at once, before the message id check.
        if (tlvProbeResult == null) {
            setError(new XLinkCoreException("parse probe result fail", XLinkErrorCodes.PROTOCOL_FAIL_PARSE_DATA));
            return;
        }

        // Replies for another message leave the task unfinished, so it keeps waiting for its own
        // reply.
        if ((tlvProbeResult.msgId & 0xFFFF) != messageId) {
            return;
        }

        if (tlvProbeResult.isSuccess()) {
            List<XLinkDataPoint> dataPoints = null;
            // Data points are parsed only when the flag marks local data points; otherwise success
            // yields an empty list rather than null.
            if (XLinkDataPoint.hasLocalDpFlag(tlvProbeResult.flag)) {
                dataPoints = XLinkDataPoint.parseDataPoints(tlvProbeResult.datapoints, 1);
            } else {
                dataPoints = Collections.emptyList();
            }
            setResult(dataPoints);
        } else {
            // A failing ret value is mapped, with the fixed values 1 and 103, into an SDK error
            // code.
            int code = XLinkErrorCodeHelper.generateErrorCode(
                    1,
                    (short) 103,
                    (short) tlvProbeResult.ret);
            setError(new XLinkCoreException("get probe result fail", code));
        }

    }

    @Nullable
    @Override
    protected byte[] getEncryptKey() {
        // The key comes from the session under the device tag, the same session whose id builds
        // both topics.
        return CoreDeviceHelper.getSessionKey(getCoreDevice().getDeviceTag());
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkLocalEncryptMQTTTask.Builder<XLinkLocalProbeTask, Builder, List<XLinkDataPoint>> {

        /**
         * Defaults are no template and null indexes; both are handed unchanged to TlvProbe.
         */
        boolean dpTemplate = false;
        int[] dpIndexs = null;

        private Builder() {
        }

        public Builder setDpTemplate(boolean dpTemplate) {
            this.dpTemplate = dpTemplate;
            return this;
        }

        public Builder setDpIndexs(@NotNull int[] dpIndexs) {
            this.dpIndexs = dpIndexs;
            return this;
        }

        @Override
        public XLinkLocalProbeTask build() {
            return new XLinkLocalProbeTask(this);
        }
    }
}
