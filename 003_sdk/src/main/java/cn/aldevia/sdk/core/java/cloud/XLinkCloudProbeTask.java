/*
 * Probes a device's data points through the cloud over MQTT: buildRequest packs a TLV message from
 * the builder's options and a message id and publishes it on a topic built from the device id.
 * handleResponse parses replies from the paired reply topic. The builder holds a template flag, a
 * timezone flag and an optional index list, and these are read when the request is built. An
 * unparseable reply fails the task, a reply with another id is ignored, and a matching reply
 * always succeeds with a data point list.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.PacketManager;
import cn.aldevia.sdk.core.java.ParseManager;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.java.packet.tlv.TlvProbeCloudResult;
import cn.aldevia.sdk.core.java.packet.tlv.TlvSubCodeMessage;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.TaskConfig;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * 获取设备的状态
 */
public class XLinkCloudProbeTask extends XLinkCloudMQTTTask<List<XLinkDataPoint>> {
    private Builder builder;
    private int messageId;

    public XLinkCloudProbeTask(Builder builder) {
        super(builder);
        // The builder is kept because buildRequest reads its options later instead of copying them
        // here.
        this.builder = builder;
        this.messageId = TaskConfig.getInstance().getMessageId();
    }

    @Override
    protected Request buildRequest() {
        TlvSubCodeMessage tlvProbeRequest = new TlvSubCodeMessage();
        // The builder's dpTemplate flag goes into setNoAck, unixTimezone into setEncrypted and the
        // index array into setData. setCode is called twice, the last time with intSubLastShort of
        // the id.
        TlvSubCodeMessage probeRequest = tlvProbeRequest
                .setCode((short) messageId)
                .setCommandId(ProtocolConstant.PACKET_TYPE_CLOUD_PROBE)
                .setNoAck(builder.dpTemplate)
                .setCode(ByteUtil.intSubLastShort(messageId))
                .setEncrypted(builder.unixTimezone)
                .setData(builder.dpIndexes)
                .self();

        byte[] data = PacketManager.getInstance().packet(probeRequest);
        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildDeviceTopic("$w/{device_id}", getCoreDevice().getDeviceId());
        request.payload = data;
        return request;
    }

    @Override
    protected String provideTopic() {
        return ProtocolConstant.buildDeviceTopic("$x/{device_id}", getCoreDevice().getDeviceId());
    }

    @Override
    protected void handleResponse(byte[] payload) {
        TlvProbeCloudResult resultPacket = ParseManager.getInstance().parseTlvProbeCloudResult(payload);
        // A parse failure is reported as an error rather than ignored, so any unparseable payload
        // on the reply topic fails this task.
        if (resultPacket == null) {
            XLinkCoreException exception = new XLinkCoreException("parse probe result fail", XLinkErrorCodes.PROTOCOL_FAIL_PARSE_DATA);
            setError(exception);
            return;
        }
        // The reply's length field, masked to 16 bits, is the value matched against the message
        // id.
        if ((resultPacket.length & 0xFFFF) != this.messageId) {
            return;
        }
        List<XLinkDataPoint> dataPoints = new ArrayList<>();
        // Data points are parsed only when the flags carry the cloud template flag; otherwise the
        // result is an empty list.
        if (XLinkDataPoint.hasCloudDpTemplateFlag(resultPacket.flags)) {
            dataPoints = XLinkDataPoint.parseDataPoints(resultPacket.payload, 2);
        }
        setResult(dataPoints);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkCloudMQTTTask.Builder<XLinkCloudProbeTask, Builder, List<XLinkDataPoint>> {
        boolean dpTemplate = false;
        boolean unixTimezone = false;
        int[] dpIndexes = null;

        private Builder() {
        }

        /**
         * @param unixTimezone default false
         */
        public Builder setUnixTimezone(boolean unixTimezone) {
            this.unixTimezone = unixTimezone;
            return this;
        }

        /**
         * <p>
         * 是否请求dp模板
         *
         * @param dpTemplate default false
         */
        public Builder setDpTemplate(boolean dpTemplate) {
            this.dpTemplate = dpTemplate;
            return this;
        }

        /**
         * <p>
         * 探测datapoint索引指定的datapoint
         */
        public Builder setDpIndexs(@NotNull int[] indexs) {
            this.dpIndexes = indexs;
            return this;
        }

        @Override
        public XLinkCloudProbeTask build() {
            return new XLinkCloudProbeTask(this);
        }
    }
}
