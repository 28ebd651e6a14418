/*
 * Base for one request-response exchange over an MQTT client. On each run it subscribes to the
 * reply topic once, publishes the subclass's request and passes matching replies to
 * handleResponse. The client comes from createClientTask when the task is queued or when a
 * dependency reports back. A listener registered in onStart and removed in onStop routes client
 * events into the task. Errors are wrapped as XLinkCoreException, and onRetry refuses retries for
 * a fixed set of error codes or once a result exists, leaving other cases to the parent class.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;

import java.util.Arrays;
import java.util.Random;

public abstract class XLinkMQTTRepReqTask<T> extends RetryUntilTimeoutTask<T>{

    private static final String TAG = "XLinkMQTTRepReqTask";

    public abstract static class Builder<T extends XLinkMQTTRepReqTask<V>, B extends Builder, V>
            extends RetryUntilTimeoutTask.Builder<T, B, V> {

    }

    private BaseMQTTClient mMQTTClientTask;

    protected XLinkMQTTRepReqTask(Builder builder) {
        super(builder);
        // A random per-task id, used as the key for the client's timer calls: resetTimer after
        // publish and markCurrentTime when a reply arrives.
        mRequestId = new Random().nextInt();
    }

    @Override
    public void onAddedToQueue() {
        super.onAddedToQueue();
        // The client is created only once, so the same client serves every retry of this task.
        if (mMQTTClientTask == null) {
            mMQTTClientTask = createClientTask();
        }

        // The tag other tasks can use to make this one wait; the suffix comes from the subclass.
        mDependenceTag = TASK_TAG_PREFIX + provideTaskSuffix();
    }

    @Override
    public void onStart(Task<T> currentTask) {
        super.onStart(currentTask);
        // Without a client the task fails here. The default createClientTask returns null, so
        // subclasses must override it.
        if (mMQTTClientTask == null){
            XLog.d(TAG, "client task not injected");
            setError(new XLinkCoreException("client task is null", XLinkErrorCodes.MQTT_FAIL_CLIENT_NOT_EXIST));
            return;
        }

        // The listener is how replies and disconnects reach the task; onStop removes it so a
        // finished task stops reacting.
        mMQTTClientTask.addListener(mClientListener);
    }

    @Override
    public void onStop(Task<T> currentTask, Result<T> result) {
        super.onStop(currentTask, result);
        if (mMQTTClientTask != null) {
            mMQTTClientTask.removeListener(mClientListener);
        }
    }

    public static final String TASK_TAG_PREFIX = "TASK_TAG_PREFIX_MQTT_CLIENT_";

    private int mRequestId;
    private short mExpectedCode;
    private String mTopic;
    private String mDependenceTag;

    protected void  setTopic(String topic) {
        mTopic = topic;
    }

    protected void setExpectedCode(short code) {
        mExpectedCode = code;
    }

    /**
     * The -1 switches off the reply-code check in isValidResponse; any value at or below zero does
     * the same.
     */
    protected short getModuleCode() {
        return -1;
    }

    protected abstract Request buildRequest();

    protected abstract String provideTopic();

    protected  void onPublishFinished(boolean success, Throwable throwable){

    }

    protected  Request interceptRequest(Request request){
        return request;
    }

    protected  byte[] interceptPayload(byte[] payload) {
        return payload;
    }

    protected abstract void handleResponse(byte[] response);

    protected BaseMQTTClient createClientTask() {
        return null;
    }

    protected boolean isClientReady(BaseMQTTClient clientTask) {
        return null != clientTask && clientTask.isConnected();
    }

    protected abstract String provideTaskSuffix();

    /**
     * A tag to wait on is returned only when no client exists yet. A client that exists but is not
     * connected returns null so the task is not held back, and a ready client also returns null.
     * Example: a null client gives TASK_TAG_PREFIX plus the suffix.
     */
    public String provideDependenceTag() {
        if (!isClientReady(mMQTTClientTask)) {
            // 已经新建了一个client并且还未连接好，将不产生等待
            String tag = mMQTTClientTask != null ? null : mDependenceTag;
            if (StringUtil.isNotEmpty(tag)) {
                XLog.e(TAG, "client not connected and waiting provideDependenceTag tag=" + tag);
            }
            return tag;
        }

        XLog.d(TAG, "client connected and execute task directly");

        return null;
    }

    @Override
    public boolean handleDependenceTaskNotify(String tag, Result<?> result) {
        XLog.d(TAG, "checking dependence: tag=" + tag + " result=" + result);
        if (mMQTTClientTask == null) {
            mMQTTClientTask = createClientTask();
        }
        if (mMQTTClientTask != null) {
            XLog.d(TAG, "check dependence: tag=" + tag + " result=" + (result.data != null ? result.data.hashCode() : null) + " client=" + mMQTTClientTask.hashCode());
            return true;
        } else {
            XLog.d(TAG, "check dependence: null mMQTTClientTask");
            return super.handleDependenceTaskNotify(tag, result);
        }
    }

    /**
     * The expected code is reset from getModuleCode on every run; the default -1 turns the code
     * check off. A retry with an already subscribed topic skips subscribing and publishes directly.
     */
    public void execute() throws Exception {
        if (mMQTTClientTask == null || !mMQTTClientTask.isConnected()) {
            setError(new XLinkCoreException("mqtt client not connected to broker", XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED));
        } else {
            String topic = provideTopic();
            setExpectedCode(getModuleCode());
            if (!StringUtil.isEmpty(topic) && !topic.equals(mTopic)) { //开发者没有输入topic，topic就此为空，避免重复订阅
                setTopic(topic);
                XLog.d(TAG, "subscribe topic:" + mTopic);
                mMQTTClientTask.subscribe(new String[]{mTopic}, MQTTQoS.AT_LEAST_ONCE, new MqttClientInterface.SubscribeCallback() {
                    @Override
                    public void onSuccess() {
                        publishRequest();
                    }

                    @Override
                    public void onFailure(Throwable throwable) {
                        // Clearing the topic makes the next run subscribe again instead of
                        // assuming the subscription exists.
                        setTopic(null);
                        setError(throwable);
                    }
                });
            } else {
                publishRequest();
            }
        }
    }

    protected void setErrorWithCode(int source, short domain, String message) {
        // The error code combines source, this task's getModuleCode and domain through
        // XLinkErrorCodeHelper.
        int code = XLinkErrorCodeHelper.generateErrorCode(source, getModuleCode(), domain);
        XLinkCoreException throwable = new XLinkCoreException(message, code);
        setError(throwable);
    }

    private BaseMQTTClient.ClientListener mClientListener = new BaseMQTTClient.ClientListener() {
        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected(int errorCode) {
            // A disconnect at any point while the listener is registered fails the current run
            // with a code onRetry treats as final.
            setError(new XLinkCoreException("mqtt client disconnected", XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED));
        }

        @Override
        public void onPublish(int msgId, String topic, byte[] payload) {
            // Only messages on the topic subscribed by execute count as replies; all others are
            // ignored.
            if (mTopic != null && mTopic.equals(topic)) {
                int useTime = mMQTTClientTask.markCurrentTime(mRequestId);
                XLog.d(TAG, "cloud rtt: " + useTime);
                XLog.d(TAG, "received response: topic=" + topic + " payload=" + ByteUtil.bytesToHex(payload));
                payload = interceptPayload(payload);
                // Rejected replies are dropped without setting an error or result.
                if (!isValidResponse(payload)) {
                    return;
                }
                XLog.d(TAG, "handle response after intercept:" + ByteUtil.bytesToHex(payload));
                try {
                    handleResponse(payload);
                } catch (Exception e) {
                    // Exceptions from handleResponse are logged, not turned into a task error.
                    XLog.e(TAG, "error in onResponse:", e);
                }
            }
        }

        @Override
        public void onError(Throwable throwable) {

        }
    };

    private boolean isValidResponse(byte[] payload) {
        // A payload under two bytes is never accepted, even with the code check off.
        if (payload == null || payload.length < 2) {
            return false;
        }

        if (mExpectedCode <= 0) {
            return true;
        } else {
            // Compares the expected code with the short ByteUtil.byteToShort reads from the
            // payload.
            return mExpectedCode == ByteUtil.byteToShort(payload);
        }
    }

    private void publishRequest() {
        Request request = buildRequest();
        request = interceptRequest(request);
        // A subclass can return null from buildRequest or interceptRequest after setting its own
        // result. An error is set only when no result exists yet.
        if (request == null) {
            if (!resultHasSet()) {
                XLog.d(TAG, "request is null and stop mqtt request");
                setError(new XLinkCoreException("request is null", XLinkErrorCodes.PROTOCOL_FAIL_PACKET_DATA));
            }
        } else {
            // This is logging only, gated on the auto-connect setting.
            if (XLinkCoreConfig.getInstance().isAutoConnect()) {
                XLog.d(TAG, "doPublish: topic=" + request.topic + " payload=" + ByteUtil.bytesToHex(request.payload));
            }
            mMQTTClientTask.publish(request.topic, request.payload, request.qos, request.retain, new MqttClientInterface.PublishCallback() {
                @Override
                public void onSuccess() {
                    XLog.d(TAG, "publish success");
                    // Success does not set a result; the task still waits for a reply through
                    // onPublish.
                    mMQTTClientTask.resetTimer(mRequestId);
                    onPublishFinished(true, null);
                }

                @Override
                public void onFailure(Throwable value) {
                    XLog.d(TAG, "publish fail: " + value);
                    onPublishFinished(false, value);
                    setError(value);
                }
            });
        }
    }

    public static class Request {
        public String topic;
        public byte[] payload;
        public MQTTQoS qos;
        public boolean retain;

        @Override
        public String toString() {
            return "Request{" +
                    "topic='" + topic + '\'' +
                    ", eventPayload=" + Arrays.toString(payload) +
                    ", qos=" + qos +
                    ", retain=" + retain +
                    '}';
        }
    }

    @Override
    public boolean onRetry(Result<T> result) {
        // The listed error codes are final and get no retry. A non-null result also stops
        // retrying; everything else is left to the parent class.
        if (result.error != null){
            int errorCode = XLinkErrorCodeHelper.getErrorCodeFromException(result.error);
            switch (errorCode) {
                case XLinkErrorCodes.ERROR_UNKNOWN:
                case XLinkErrorCodes.ERROR_OTHER_EXCEPTION:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_PARAMS_NOT_EXIST:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_NOT_EXIST:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_DISCONNECTED:
                case XLinkErrorCodes.MQTT_FAIL_CLIENT_INNER_ERROR:
                case XLinkErrorCodes.MQTT_FAIL_LOCAL_PUBLISH:
                case XLinkErrorCodes.MQTT_FAIL_CLOUD_PUBLISH:
                case XLinkErrorCodes.PROTOCOL_FAIL_PACKET_DATA:
                case XLinkErrorCodes.PROTOCOL_FAIL_PARSE_DATA:
                case XLinkErrorCodes.PARAMS_INVALID:
                case XLinkErrorCodes.PARAMS_NOT_EXIST:
                    return false;
            }
        } else if (result.result != null) {
            return false;
        }

        return super.onRetry(result);
    }

    @Override
    public void setError(Throwable error) {
        // Every error, including those from callbacks, is wrapped so onRetry can read an error
        // code from it.
        super.setError(XLinkErrorCodeHelper.wrapXLinkCoreException(error));
    }

    public BaseMQTTClient getMQTTClientTask() {
        return mMQTTClientTask;
    }
}
