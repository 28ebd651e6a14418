/*
 * Keeps one process-wide local MQTT client and two listener sets, and fans incoming data out to
 * them. initClient builds the client with a nested listener, and connect and disconnect act on
 * that client, so initClient must run first. The nested listener reconnects after a drop or error
 * while the SDK is started. It also hands each broker publish to every publish listener.
 * Data-point updates arrive through the interceptor callback and go to every data-point listener
 * once the session maps to a device. release empties both sets and tears the client down, and
 * nulling the client is what stops the reconnect cycle.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.local.XLinkCoreLocalDataInterceptor;
import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;

public class LocalMQTTClientManager implements XLinkCoreLocalDataInterceptor.Listener {
    private static final String TAG = "MQTTClientManager";
    public static final int EVENT_CODE_272 = 272;
    public static final int EVENT_CODE_281 = 281;

    private final Set<LocalDataPointListener> dataPointListeners = new CopyOnWriteArraySet<>();
    private final Set<BrokerMessageListener> publishListeners = new CopyOnWriteArraySet<>();
    private LocalMQTTClient localClient;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and JVM class
     * initialization makes that creation happen once even with concurrent callers.
     */
    private static final class Holder {
        private final static LocalMQTTClientManager instance = new LocalMQTTClientManager();
    }

    public static LocalMQTTClientManager getInstance() {
        return Holder.instance;
    }

    private LocalMQTTClientManager() {}

    /**
     * Each call builds a new client and overwrites the field without touching the previous one, so
     * call release before initializing again. The listener passed in the config is the only path
     * by which connection events and publishes reach this manager.
     */
    public void initClient() {
        LocalMQTTClient.LocalClientConfig config = new LocalMQTTClient.LocalClientConfig("local_host")
                .setClientId("local_client")
                .setPassword("local_password")
                .setUserName("local_username")
                .setClientListener(new LocalClientListener())
                .build();
        localClient = new LocalMQTTClient(config);

    }

    /**
     * Listeners are cleared before the client is shut down, so no callback fired during disconnect
     * reaches them. Setting the field to null makes the reconnect checks in onDisconnected and
     * onError fail, so no retry follows.
     */
    public void release() {
        publishListeners.clear();
        dataPointListeners.clear();
        if (localClient != null) {
            localClient.disconnect();
            localClient.close();
            localClient = null;
        }
    }

    /**
     * Null and already registered listeners are ignored, and the set delivers in registration
     * order.
     */
    public void addPublishListener(BrokerMessageListener listener) {
        if (listener != null && !publishListeners.contains(listener)) {
            publishListeners.add(listener);
        }
    }

    public void removePublishListener(BrokerMessageListener listener) {
        if (listener != null && publishListeners.contains(listener)) {
            publishListeners.remove(listener);
        }
    }

    public void addDataPointListener(LocalDataPointListener dataPointListener) {
        if (dataPointListener != null && !dataPointListeners.contains(dataPointListener)) {
            dataPointListeners.add(dataPointListener);
        }
    }

    public void removeDataPointListener(LocalDataPointListener dataPointListener) {
        if (dataPointListener != null && dataPointListeners.contains(dataPointListener)) {
            dataPointListeners.remove(dataPointListener);
        }
    }

    public LocalMQTTClient getLocalClient() {
        return localClient;
    }

    /**
     * 连接
     */
    public void connect() {
        localClient.connect();
    }

    /**
     * 断开连接
     */
    public void disconnect() {
        localClient.disconnect();
    }


    private class LocalClientListener implements BaseMQTTClient.ClientListener {

        @Override
        public void onConnected() {
            XLog.d(TAG, "LocalMQTTClientTask onConnected");
        }

        @Override
        public void onDisconnected(int cause) {
            XLog.d(TAG, "LocalMQTTClientTask onDisconnected");
            // Reconnects only while the SDK reports started and release has not cleared the
            // client; otherwise the drop is only logged. The cause code is not used.
            if (XLinkCoreSDK.getInstance().isStarted() && localClient != null) {
                XLog.d(TAG, "retry LocalMQTTClientTask connection");
                localClient.connect();
            }
        }

        @Override
        public void onPublish(int msgId, String topic, byte[] data) {
            // Locking the set serializes deliveries from concurrent onPublish calls. Every
            // listener sees each message, with no early stop.
            synchronized (publishListeners) {
                for (BrokerMessageListener listener : publishListeners) {
                    listener.onRecvPublishMsg(msgId, topic, data);
                }
            }
        }

        @Override
        public void onError(Throwable error) {
            XLog.d(TAG, "LocalMQTTClientTask error:" + error);
            // Same retry rule as onDisconnected, so an error after release or after the SDK stops
            // ends the reconnect cycle.
            if (XLinkCoreSDK.getInstance().isStarted() && localClient != null) {
                XLog.d(TAG, "retry LocalMQTTClientTask connection");
                localClient.connect();
            }
        }
    }

    @Override
    public void onHandleDataPointUpdate( @NotNull String sessionId, List<XLinkDataPoint> dataPoints) {
        // Updates from a session id with no device are dropped. Listeners receive the device tag
        // along with the session id.
        String deviceTag = XLinkCoreDeviceManager.getInstance().getDeviceSession(sessionId);
        if (deviceTag != null) {
            for (LocalDataPointListener dataPointListener : dataPointListeners) {
                dataPointListener.onDataPointUpdateLocal(sessionId, deviceTag, dataPoints);
            }
        }
    }
}
