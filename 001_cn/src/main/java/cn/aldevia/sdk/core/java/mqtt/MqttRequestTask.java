/*
 * Runs one request/response exchange over MQTT as a retrying task. When queued it finds a client
 * and a dependence tag. While running it registers a listener on that client. execute subscribes
 * once to the response topic and then publishes the request built by the subclass. Messages on
 * that topic are decoded and passed to handleResponse. subscribedTopic and timerId are shared by
 * execute, the subscribe and publish callbacks and the listener, and onRetry decides which
 * outcomes end the task.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.task.RetryUntilTimeoutTask;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.exception.InterruptTaskException;

import java.util.Arrays;
import java.util.Random;

public abstract class MqttRequestTask<T> extends RetryUntilTimeoutTask<T> {

    private static final String LOGTAG = "XLinkMQTTRepReqTask";

    /**
     * Comes from the builder or from createClient; the listener is registered on it only between
     * onStart and onStop.
     */
    private XLinkMqttClientTask mqttClient;
    /**
     * Built in onAddedToQueue; provideDependenceTag returns it only while the client is not
     * connected.
     */
    private String dependenceTag;

    /**
     * Set before the subscribe completes so a retried execute does not subscribe again, and
     * cleared on subscribe failure so a later attempt subscribes anew; onMessage drops every
     * message while this is null or names another topic.
     */
    private String subscribedTopic;
    /**
     * Key for this task's entry in the client's RTT timer: reset when a publish succeeds and read
     * when the matching response arrives.
     */
    private int timerId;

    /**
     * When true, request and response payloads are logged as hex.
     */
    public static boolean debugLogging = false;

    protected MqttRequestTask(MqttRequestTaskBuilder builder) {
        super(builder);
        mqttClient = builder.client;
        timerId = new Random().nextInt();
    }

    @Override
    public void onAddedToQueue() {
        super.onAddedToQueue();
        // The base createClient returns null, so a client appears here only if the builder
        // supplied one or a subclass overrides createClient.
        if (mqttClient == null) {
            mqttClient = createClient();
        }
        // For example, a suffix of "abc" gives the tag "TASK_TAG_PREFIX_MQTT_CLIENT_abc".
        dependenceTag = "TASK_TAG_PREFIX_MQTT_CLIENT_" + getTagSuffix();
    }

    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);
        // Without a client the task fails at once with ERROR_MQTT_CLIENT_NOT_INITIALIZED instead
        // of registering a listener.
        if (mqttClient == null) {
            XLog.d(LOGTAG, "client task not injected");
            setError(new XLinkCoreException("client task is null", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_NOT_INITIALIZED));
            return;
        }
        if (mqttClient != null) {
            // Registering here lets connection failures and incoming messages reach this task
            // while it runs.
            mqttClient.addListener(clientListener);
        }
    }

    @Override
    public void onStop(Task<T> task, Task.Result<T> result) {
        super.onStop(task, result);
        if (mqttClient != null) {
            mqttClient.removeListener(clientListener);
        }
    }

    /**
     * Returning null when the client is already connected means the task need not wait for the
     * client task.
     */
    public String provideDependenceTag() {
        String tag = dependenceTag;
        // a connected client needs no dependence
        if (mqttClient != null && mqttClient.isConnected()) {
            tag = null;
        }
        if (StringUtil.isNotEmpty(tag)) {
            XLog.d(LOGTAG, "provideDependenceTag tag=" + tag);
        }
        return tag;
    }

    /**
     * Retries creating the client and defers to the base class only if there is still none;
     * otherwise it reports the dependence as met whatever the result.
     */
    @Override
    public boolean handleDependenceTaskNotify(String fromTag, Task.Result<?> result) {
        XLog.d(LOGTAG, "checking dependence: tag=" + fromTag + " result=" + result);
        if (mqttClient == null) {
            mqttClient = createClient();
        }
        if (mqttClient == null) {
            XLog.d(LOGTAG, "check dependence: null mMQTTClientTask");
            return super.handleDependenceTaskNotify(fromTag, result);
        }
        XLog.d(LOGTAG, "check dependence: tag=" + fromTag + " result=" + (result.data != null ? result.data.hashCode() : null) + " client=" + mqttClient.hashCode());
        return true;
    }

    @Override
    public void execute() {
        // This error code is one that onRetry refuses to retry.
        if (mqttClient == null || !mqttClient.isConnected()) {
            setError(new XLinkCoreException("mqtt client not connected to broker", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_NOT_CONNECTED_BROKER));
            return;
        }
        final String topic = getSubscribeTopic();
        // subscribe to the response topic once before the first publish
        if (StringUtil.isEmpty(subscribedTopic) && !StringUtil.isEmpty(topic)) {
            subscribedTopic = topic;
            mqttClient.subscribe(new String[]{topic}, MQTTQoS.AT_LEAST_ONCE, new MqttClient.SubscribeCallback() {
                @Override
                public void onSuccess() {
                    publishRequest();
                }

                @Override
                public void onFailure(Throwable e) {
                    // Clearing the topic lets the next execute try the subscription again.
                    subscribedTopic = null;
                    setError(e);
                }
            });
        } else {
            publishRequest();
        }
    }

    /**
     * Builds the request through the subclass, passes it through transformRequest and publishes
     * it; a null result fails with a code that onRetry will not retry.
     */
    private void publishRequest() {
        MqttRequest originRequest = buildRequest();
        MqttRequest request = transformRequest(originRequest);
        if (request == null) {
            setError(new XLinkCoreException("request is null", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INVALID_PARAMS));
            return;
        }
        if (debugLogging) {
            XLog.d(LOGTAG, "doPublish: topic=" + request.topic + " payload=" + ByteUtil.bytesToHex(request.payload));
        }
        mqttClient.publish(request.topic, request.payload, request.qos, request.retain, new MqttClient.PublishCallback() {
            @Override
            public void onSuccess() {
                XLog.d(LOGTAG, "publish success");
                // Restarts the round-trip measurement that onMessage reads when the response
                // arrives.
                mqttClient.getRttTimer().resetTimer(timerId);
            }

            @Override
            public void onFailure(Throwable e) {
                XLog.d(LOGTAG, "publish fail: " + e);
                // Any publish failure is reported as an inner error, which ends the task without a
                // retry.
                setError(new XLinkCoreException("publish fail", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_INNER_ERROR));
            }
        });
    }

    @Override
    public boolean onRetry(Task.Result<T> result) {
        if (result.error != null) {
            if (result.error instanceof XLinkCoreException) {
                XLinkCoreErrorCode errorCode = ((XLinkCoreException) result.error).errorCode;
                switch (errorCode) {
                    case ERROR_MQTT_CLIENT_NOT_CONNECTED_BROKER:
                    case ERROR_MQTT_CLIENT_INVALID_PARAMS:
                    case ERROR_MQTT_CLIENT_DISCONNECTED:
                    case ERROR_MQTT_CLIENT_INNER_ERROR:
                        return false;
                    default:
                        break;
                }
            } else if (result.error instanceof InterruptTaskException) {
                return false;
            }
        } else if (result.result != null) {
            return false;
        }
        // Strictly greater than 16: at a count of 16 the base policy still decides, and at 17 the
        // task stops.
        if (getCurrentRetryCount() > 16) {
            XLog.d(LOGTAG, "retry count is more than 16 times and force stop task");
            return false;
        }
        return super.onRetry(result);
    }

    /**
     * Hook for subclasses to rewrite the built request; the default returns it unchanged, and
     * returning null fails the publish.
     */
    protected MqttRequest transformRequest(MqttRequest originRequest) {
        return originRequest;
    }

    /**
     * Hook for subclasses to decode the raw payload before handleResponse; the default returns it
     * unchanged.
     */
    protected byte[] decodeResponse(byte[] payload) {
        return payload;
    }

    /**
     * Hook for subclasses to supply a client when the builder gave none; the default returns null.
     */
    protected XLinkMqttClientTask createClient() {
        return null;
    }

    /**
     * Holds the arguments of one publish; toString labels the payload as eventPayload.
     */
    public static class MqttRequest {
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

    protected abstract MqttRequest buildRequest();

    protected abstract void handleResponse(byte[] payload);

    protected abstract String getSubscribeTopic();

    protected abstract String getTagSuffix();

    /**
     * Holds the client that the task constructor copies into mqttClient.
     */
    public abstract static class MqttRequestTaskBuilder<T extends MqttRequestTask<V>, B extends MqttRequestTaskBuilder, V> extends RetryUntilTimeoutTask.Builder<T, B, V> {

        private XLinkMqttClientTask client;
    }

    public XLinkMqttClientTask getClient() {
        return mqttClient;
    }

    /**
     * Created with the task and shared by onStart and onStop, so the same instance is added and
     * removed.
     */
    private MqttClientTask.MqttClientCallback clientListener = new MqttClientTask.MqttClientCallback() {
        @Override
        public void onConnectSuccess() {

        }

        @Override
        public void onConnectFailure(int ret) {
            // A connection failure ends the running request with DISCONNECTED, which onRetry does
            // not retry.
            setError(new XLinkCoreException("mqtt client disconnected", XLinkCoreErrorCode.ERROR_MQTT_CLIENT_DISCONNECTED));
        }

        @Override
        public void onMessage(int messageId, final String topic, final byte[] payload) {

            if (subscribedTopic == null) {
                return;
            }
            if (!subscribedTopic.equals(topic)) {
                return;
            }
            // Reads the time since publishRequest reset this task's timer entry.
            int rtt = mqttClient.getRttTimer().markCurrentTime(timerId);
            XLog.d(LOGTAG, "cloud rtt: " + rtt);
            byte[] data = decodeResponse(payload);
            XLog.d(LOGTAG, "received response[ topic=" + subscribedTopic + "]");
            if (debugLogging) {
                XLog.d(LOGTAG, "received response: topic=" + topic + " payload=" + ByteUtil.bytesToHex(data));
            }
            // Catching here keeps a subclass exception in handleResponse from reaching the
            // client's message callback.
            try {
                handleResponse(data);
            } catch (Exception e) {
                XLog.e(LOGTAG, "error in onResponse:", e);
            }
        }
    };

}
