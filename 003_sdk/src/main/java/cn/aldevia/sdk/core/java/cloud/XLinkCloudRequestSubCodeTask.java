/*
 * Requests a subcode for a device from the cloud. The device's MAC, product id, pin code and
 * expiry are packed into a TLV device-info message and published on an app topic keyed by the user
 * id. The reply on the paired app topic is turned into an XLinkCoreSubCode. The message id is
 * drawn in onStart, which also checks the pin code and user id, so onStart has to run before
 * buildRequest and handleResponse. Replies with another id, or that fail to parse, are ignored.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.PacketManager;
import cn.aldevia.sdk.core.java.ParseManager;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.java.packet.tlv.TlvDeviceInfo;
import cn.aldevia.sdk.core.java.packet.tlv.TlvRequestSubCodeCloudResult;
import cn.aldevia.sdk.core.model.XLinkCoreSubCode;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskConfig;

import org.jetbrains.annotations.NotNull;

/**
 * 向云端请求subCode
 */
public class XLinkCloudRequestSubCodeTask extends XLinkCloudMQTTTask<XLinkCoreSubCode> {
    public static final String TAG = "XLinkCloudRequestSubCodeTask";

    /**
     * Assigned only in onStart; until then it holds 0.
     */
    private int messageId;

    protected XLinkCloudRequestSubCodeTask(Builder builder) {
        super(builder);
    }

    @Override
    public String getTaskName() {
        return TAG;
    }

    @Override
    public void onStart(Task<XLinkCoreSubCode> task) {
        super.onStart(task);
        this.messageId = TaskConfig.getInstance().getMessageId();
        Builder builder = (Builder) getBuilder();
        // An empty pin code or a user id of zero or less marks the task failed. For example, a
        // builder that never called setUserId leaves userId at 0 and is rejected.
        if (ByteUtil.isEmpty(builder.pinCode) || builder.userId <= 0) {
            setError(new XLinkCoreException("pinCode request not null", XLinkErrorCodes.PARAMS_INVALID));
        }
    }

    @Override
    protected Request buildRequest() {
        Builder builder = (Builder) getBuilder();
        TlvDeviceInfo tlvDeviceInfo = new TlvDeviceInfo();
        // The message id travels in the version field, cut to a short, and handleResponse reads it
        // back from the reply's version field.
        TlvDeviceInfo tlvMessage = tlvDeviceInfo
                .setKey(builder.macAddress)
                .setExtra(builder.productId)
                .setName(builder.pinCode)
                .setTimeout(builder.expiredTime)
                .setVersion((short) this.messageId)
                .withDefaultVersion();
        byte[] bytes = PacketManager.getInstance().packet(tlvMessage);

        //$a1/{app_id}    下发TLV pinCode 信息
        //$a2/{app_id}    接收 subkey
        XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        request.topic = ProtocolConstant.buildAppTopic("$a1/{app_id}", builder.userId);
        request.payload = bytes;
        return request;
    }

    @Override
    protected String provideTopic() {
        // The reply topic uses the same user id as the request topic, so both sides of the
        // exchange are tied to one user.
        return ProtocolConstant.buildAppTopic("$a2/{app_id}", ((Builder) getBuilder()).userId);
    }

    /**
     * Cloud回复
     */
    @Override
    protected void handleResponse(final byte[] payload) {
        Builder builder = (Builder) getBuilder();
        TlvRequestSubCodeCloudResult resultPacket = ParseManager.getInstance().parse(TlvRequestSubCodeCloudResult.class, payload);
        // A null parse result or an id belonging to another request returns without giving the
        // task a result.
        if (resultPacket == null || resultPacket.version != this.messageId) {
            return;
        }
        // A reply with data succeeds. The subcode takes the reply's timestamp as its expiry, and
        // its MAC and product id come from the builder, not from the reply.
        if (resultPacket.hasData()) {
            XLinkCoreSubCode subCode = new XLinkCoreSubCode();
            subCode.setExpiredTime(resultPacket.timestamp);
            subCode.setSubCode(resultPacket.data);
            subCode.setMacAddress(builder.macAddress);
            subCode.setProductId(builder.productId);
            setResult(subCode);
        } else {
            // Without data, the reply's resultFlag is folded into the error code.
            int errorCode = XLinkErrorCodeHelper.generateErrorCode(2, (short) 39, (short) resultPacket.resultFlag);
            XLinkCoreException exception = new XLinkCoreException("request subcode from cloud fail", errorCode);
            setError(exception);
        }
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder extends XLinkCloudMQTTTask.Builder<XLinkCloudRequestSubCodeTask, Builder, XLinkCoreSubCode> {
        private byte[] pinCode;
        private String macAddress;
        private String productId;
        /**
         * Stored as given and sent as the TLV timeout; no unit conversion is done here.
         */
        private int expiredTime;
        /**
         * Must be set to a positive value, or onStart fails the task. It also selects both MQTT
         * topics.
         */
        private int userId;

        /**
         * pinCode
         */
        public Builder setPinCode(@NotNull byte[] pinCode) {
            this.pinCode = pinCode;
            return this;
        }

        /**
         * 设备Mac
         *
         * @param macAddress 设备macAddress
         */
        public Builder setMacAddress(@NotNull String macAddress) {
            this.macAddress = macAddress;
            return this;
        }

        /**
         * 设备productId
         *
         * @param productId 设备productId
         */
        public Builder setProductId(@NotNull String productId) {
            this.productId = productId;
            return this;
        }

        /**
         * 设置过期时间
         */
        public Builder setExpiredTime(int expiredTime) {
            this.expiredTime = expiredTime;
            return this;
        }

        /**
         * 用户Id
         */
        public Builder setUserId(int userId) {
            this.userId = userId;
            return this;
        }

        @Override
        public XLinkCloudRequestSubCodeTask build() {
            return new XLinkCloudRequestSubCodeTask(this);
        }
    }
}
