/*
 * Singleton that owns two MQTT-SN gateways. The local one sends its broker connections to the
 * in-process XLinkLocalMqttBroker through LocalBrokerFactory. The cloud one is configured with a
 * UDP port and a remote broker URL and port. startService and stopService manage only the local
 * gateway and use serviceStarted to make repeat calls no-ops. Both gateways share
 * GatewayConnectionStateImpl, which connects the broker once a gateway starts and then tells every
 * registered MQTTServiceListener that the local MQTT service started or stopped.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.XLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.eclipse.paho.mqttsn.gateway.Gateway;
import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnection;
import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnectionFactory;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;
import org.jetbrains.annotations.Nullable;

public class XLinkMqttManager {
    private final static String LOG_TAG = "XLinkMqttManager";

    public static final String BROKER_STARTED_TAG = "TASK_DEPENDENCE_TAG_BROKER_STARTED";
    public static final String GATEWAY_STARTED_TAG = "TASK_DEPENDENCE_TAG_GATEWAY_STARTED";

    public static final int MSG_GATEWAY_STARTED = 100;
    public static final int MSG_GATEWAY_STOPPED = 101;
    public static final int MSG_LOCAL_SERVICE_STARTED = 102;
    public static final int MSG_LOCAL_SERVICE_STOPPED = 103;

    /**
     * startLocalGateway replaces localGateway and stopService sets it to null, while cloudGateway
     * keeps its last instance even after stopCloudGateway.
     */
    private Gateway localGateway, cloudGateway; // MQTTSN gateway

    private boolean serviceStarted;

    /**
     * Notified in registration order; a callback that adds or removes listeners during
     * notification would make the ArrayList iterator throw ConcurrentModificationException.
     */
    private List<MQTTServiceListener> listeners = new ArrayList<>();

    /**
     * The JVM initializes this holder class once, on the first getInstance call, so every caller
     * gets the same instance.
     */
    private static final class LazyHolder {
        private static final XLinkMqttManager INSTANCE = new XLinkMqttManager();
    }

    public static XLinkMqttManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private XLinkMqttManager() {

    }

    /**
     * Replaces the gateway library's logger with one that writes to XLog at matching levels under
     * a single tag.
     */
    public void initLogging() {
        GatewayLogger.LogImpl impl = new GatewayLogger.LogImpl() {
            @Override
            public void info(String msg) {
                XLog.i("MQTT-SN Gateway", msg);
            }

            @Override
            public void warn(String msg) {
                XLog.w("MQTT-SN Gateway", msg);
            }

            @Override
            public void error(String msg) {
                XLog.e("MQTT-SN Gateway", msg);
            }
        };

        GatewayLogger.setLogImpl(impl);
    }

    /**
     * 开启主要服务
     * 包括：LocalGateway
     */
    public void startService() {
        if (serviceStarted) return;

        startLocalGateway();

        XLog.d(LOG_TAG, "xlink mqtt service started!");
        // Set only after startLocalGateway returns, so an exception there leaves the service
        // marked stopped and a later call retries.
        serviceStarted = true;
    }

    /**
     * 停止主要服务
     */
    public void stopService() {
        if (!serviceStarted) return;

        // Only the local gateway is stopped here; the cloud gateway needs stopCloudGateway.
        if (localGateway != null) {
            localGateway.stop();
            localGateway = null;
        }

        serviceStarted = false;
        XLog.d(LOG_TAG, "xlink mqtt service stopped!");
    }

    /**
     * 开启MQTT-SN网关，并连接
     */
    private void startLocalGateway() {
        // A gateway that has started is stopped before its replacement is built; one that never
        // started is just dropped.
        if (localGateway != null && localGateway.isStarted()) {
            localGateway.stop();
        }
        localGateway = new Gateway();
        localGateway.setBrokerFactory(new LocalBrokerFactory());
        localGateway.setConnectionStateListener(new GatewayConnectionStateImpl());
        GWParameters params = GWParameters.newBuilder().build();
        localGateway.start(params);
    }

    public void startCloudGateway(int udpPort, String targetUrl, int targetPort) {
        if (cloudGateway != null && cloudGateway.isStarted()) {
            cloudGateway.stop();
        }
        cloudGateway = new Gateway();
        // The gateway id set below comes from nextInt(0xFA), which yields 0 to 249, plus 5, so it
        // falls between 5 and 254.
        GWParameters params = GWParameters.newBuilder().build();
        // 生成GwId
        params.setGwId((new Random()).nextInt(0xFA) + 5);
        params.setUdpPort(udpPort);
        params.setBrokerURL(targetUrl);
        params.setBrokerTcpPort(targetPort);
        // No broker factory is set here, unlike the local gateway, yet the same state listener is
        // used, so this gateway's start and stop also fire the local-service notifications.
        cloudGateway.setConnectionStateListener(new GatewayConnectionStateImpl());
        cloudGateway.start(params);
    }

    public void stopCloudGateway() {
        // The reference is kept, so getCloudGateway still returns the stopped gateway.
        if (cloudGateway != null && cloudGateway.isStarted()) {
            cloudGateway.stop();
        }
    }

    @Nullable
    public Gateway getLocalGateway() {
        return localGateway;
    }

    public Gateway getCloudGateway() {
        return cloudGateway;
    }

    public boolean isServiceStarted() {
        return serviceStarted;
    }

    public boolean isLocalGatewayConnected() {
        // False before the first startService and after stopService clears the reference.
        return localGateway != null && localGateway.isConnected();
    }

    private static class LocalBrokerFactory extends AbstractBrokerConnectionFactory {
        /**
         * Each connection the gateway creates gets its own handler from the in-process broker,
         * made for that connection's address.
         */
        @Override
        public AbstractBrokerConnection createBroker(Gateway gateway, Address localAddress) {
            // 连接内部MQTT Broker
            return new LocalMQTTBrokerConnection(localAddress,
                    XLinkLocalMqttBroker.getInstance().createHandler(localAddress));
        }
    }

    private static class GatewayConnectionStateImpl implements Gateway.ConnectionStateListener {

        @Override
        public void onGatewayStarted(Gateway gateway) {
            XLog.d(LOG_TAG, "LocalGateway onGatewayStarted(): gateway = [" + gateway + "]");
            if (gateway != null) {
                // The broker connection is requested before listeners hear that the service
                // started.
                gateway.connectBroker();

                // The nested class is static, so it reaches the manager through getInstance.
                XLinkMqttManager.getInstance().notifyLocalMQTTServiceStarted();

            } else {
                XLog.e(LOG_TAG, "LocalGateway onGatewayStarted(): but gateway object not exist");
            }
        }

        @Override
        public void onGatewayStopped(Gateway gateway) {
            XLog.d(LOG_TAG, "LocalGateway onGatewayStopped(): gateway = [" + gateway + "]");
            XLinkMqttManager.getInstance().notifyLocalMQTTServiceStopped();
        }

        @Override
        public void onBrokerConnected() {
            XLog.d(LOG_TAG, "LocalGateway onBrokerConnected()");
        }

        @Override
        public void onBrokerDisconnected() {
            XLog.d(LOG_TAG, "LocalGateway onBrokerDisconnected()");
        }

        @Override
        public void onClientConnected(ClientAddress handler) {
            XLog.d(LOG_TAG, "LocalGateway onClientConnected(): handler = [" + handler + "]");
        }

        @Override
        public void onClientDisconnected(ClientAddress handler) {
            XLog.d(LOG_TAG, "LocalGateway onClientDisconnected(): handler = [" + handler + "]");
        }
    }

    private void notifyGatewayStarted() {
        for (MQTTServiceListener listener : listeners) {
            listener.onGatewayStarted();
        }
    }

    private void notifyGatewayStopped() {
        for (MQTTServiceListener listener : listeners) {
            listener.onGatewayStopped();
        }
    }

    private void notifyLocalMQTTServiceStarted() {
        for (MQTTServiceListener listener : listeners) {
            listener.onLocalMQTTServiceStarted();
        }
    }

    private void notifyLocalMQTTServiceStopped() {
        for (MQTTServiceListener listener : listeners) {
            listener.onLocalMQTTServiceStopped();
        }
    }

    public void addListener(MQTTServiceListener listener) {
        // Duplicates are judged by equals, and registering a listener twice throws instead of
        // notifying it twice.
        if (listeners.contains(listener)) throw new IllegalStateException("this listener has been registered");
        listeners.add(listener);
    }

    public void removeListener(MQTTServiceListener listener) {
        // Removing a listener that was never added does nothing.
        listeners.remove(listener);
    }

    public interface MQTTServiceListener {
        void onGatewayStarted();
        void onGatewayStopped();

        void onLocalMQTTServiceStarted();
        void onLocalMQTTServiceStopped();
    }
}
