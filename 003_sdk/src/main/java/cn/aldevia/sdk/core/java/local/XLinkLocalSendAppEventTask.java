/*
 * Base task that publishes an app event to a locally connected device over MQTT. Subclasses supply
 * TLV frames, and buildRequest wraps them with a seconds timestamp into an EventPacket. It
 * serialises the packet and publishes it with QoS at-least-once, non-retained, on a topic built
 * from the device's session id. getEncryptKey supplies that device's session key. When the
 * builder's needResponse flag is false, the task finishes as soon as publishing completes.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.model.TLVFrameNewPacket;
import cn.aldevia.sdk.core.java.model.local.EventPacket;
import cn.aldevia.sdk.core.java.mqtt.MQTTQoS;
import cn.aldevia.sdk.core.java.mqtt.XLinkMQTTRepReqTask;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.task.TaskConfig;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XLinkLocalSendAppEventTask extends XLinkLocalEncryptMQTTTask<Boolean> {
    private static final String TAG = "XLinkLocalApp2DeviceTask";

    private int messageId;
    protected XLinkLocalSendAppEventTask(Builder builder) {
        super(builder);
        messageId = TaskConfig.getInstance().getMessageId();
    }

    /**
     * Called from buildRequest each time a request is built; the returned frames become the
     * packet's event frames.
     */
    @NotNull
    protected abstract List<TLVFrameNewPacket> createEventFrames();

    @Override
    protected XLinkMQTTRepReqTask.Request buildRequest() {
        String sessionId = CoreDeviceHelper.getSessionId(getCoreDevice().getDeviceTag());
        // Without a session id no topic can be built, so the task fails with
        // PROTOCOL_FAIL_SESSION_NOT_EXIST and returns no request.
        if (StringUtil.isEmpty(sessionId)) {
            setError(new XLinkCoreException("local session is empty", XLinkErrorCodes.PROTOCOL_FAIL_SESSION_NOT_EXIST));
            return null;
        }
        List<TLVFrameNewPacket> eventFrames = createEventFrames();
        EventPacket eventPacket = new EventPacket()
                .setTimestamp((int) (System.currentTimeMillis() / 1000))
                .setEventFrame(eventFrames);
        byte[] payload = ModelActionManager.packetModel2Bytes(eventPacket);
        final XLinkMQTTRepReqTask.Request request = new XLinkMQTTRepReqTask.Request();
        request.qos = MQTTQoS.AT_LEAST_ONCE;
        request.retain = false;
        // The topic template is combined with this device's session id by buildSessionTopic.
        request.topic = ProtocolConstant.buildSessionTopic("$xlink/device/{session_id}/app/event", sessionId);
        request.payload = payload;
        return request;
    }

    @Override
    protected void onPublishFinished(boolean isSuccess, Throwable error) {
        super.onPublishFinished(isSuccess, error);
        // With needResponse false the publish outcome is the task result: true on success,
        // otherwise the publish error; with it true nothing is set here.
        if (!((Builder) getBuilder()).needResponse) {
            XLog.d(TAG, error, "task send request result:" + isSuccess);
            if (isSuccess) {
                setResult(true);
            } else {
                setError(error);
            }
        }
    }

    /**
     * No response topic and an empty response handler below, so in the shown code the result comes
     * only from onPublishFinished.
     */
    @Override
    protected String provideTopic() {
        return null;
    }

    @Override
    protected void handleResponse(byte[] payload) {

    }

    @Override
    @Nullable
    protected byte[] getEncryptKey() {
        // Looked up by device tag on each call and may be null when no session key exists.
        return CoreDeviceHelper.getSessionKey(getCoreDevice().getDeviceTag());
    }

    public static abstract class Builder<T extends XLinkLocalSendAppEventTask, B extends Builder>
            extends XLinkLocalEncryptMQTTTask.Builder<T, B, Boolean> {
        /**
         * Defaults to false, so tasks complete on publish unless setNeedResponse(true) is called.
         */
        private boolean needResponse;

        public B setNeedResponse(boolean isNeedResponse) {
            this.needResponse = isNeedResponse;
            return (B) this;
        }
    }
}
