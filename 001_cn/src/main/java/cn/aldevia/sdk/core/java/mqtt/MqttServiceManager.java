/*
 * Runs a single process-wide MQTT-SN gateway whose broker side is an in-process connection, not a
 * network broker. start creates a new Gateway with a factory that binds each address to a
 * LocalMqttConnection backed by a LocalMqttBroker handler. When the gateway reports that it has
 * started, it is connected to that broker and the state listeners are notified. stop tears the
 * gateway down, and the started flag turns repeated start or stop calls into no-ops.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.XLog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.mqttsn.gateway.Gateway;
import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnection;
import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnectionFactory;
import org.eclipse.paho.mqttsn.gateway.utils.Address;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GWParameters;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

public class MqttServiceManager {
    /**
     * The holder class is initialised only on the first getInstance call, and JVM class
     * initialisation ensures a single instance.
     */
    private static class SingletonHolder {
        private final static MqttServiceManager instance = new MqttServiceManager();
    }

    public static MqttServiceManager getInstance() {
        return SingletonHolder.instance;
    }

    private Gateway gateway;
    /**
     * Set as soon as startGateway returns, which may be before onGatewayStarted fires.
     */
    private boolean started;

    public interface ServiceStateListener {
        void onStarted();

        void onStopped();
    }

    private List<ServiceStateListener> listeners = new ArrayList<>();

    private MqttServiceManager() {

    }

    /**
     * Routes the gateway's static logger into XLog under one tag; it acts through GatewayLogger,
     * not through the current gateway instance.
     */
    public void setupLogger() {
        GatewayLogger.setLogImpl(new GatewayLogger.LogImpl() {
            @Override
            public void info(String s) {
                XLog.i("MQTT-SN Gateway", s);
            }

            @Override
            public void warn(String s) {
                XLog.w("MQTT-SN Gateway", s);
            }

            @Override
            public void error(String s) {
                XLog.e("MQTT-SN Gateway", s);
            }
        });
    }

    public void start() {
        // A second start without a stop in between does nothing.
        if (started) {
            return;
        }
        startGateway();

        XLog.d("XLinkMqttManager", "xlink mqtt service started!");
        started = true;
    }

    public void stop() {
        if (!started) {
            return;
        }
        // The gateway may be null, so it is checked before it is stopped and released.
        if (gateway != null) {
            gateway.stop();
            gateway = null;
        }
        started = false;
        XLog.d("XLinkMqttManager", "xlink mqtt service stopped!");
    }

    private void startGateway() {
        // A gateway that is still running is stopped before the field is replaced.
        if (gateway != null && gateway.isStarted()) {
            gateway.stop();
        }
        gateway = new Gateway();
        // Every address the gateway connects gets its own LocalMqttConnection with a new handler
        // from the shared local broker.
        gateway.setBrokerFactory(new AbstractBrokerConnectionFactory() {
            @Override
            public AbstractBrokerConnection createBroker(Gateway gateway, Address address) {
                return new LocalMqttConnection(address, LocalMqttBroker.getInstance().newHandler(address));
            }
        });
        gateway.setConnectionStateListener(new Gateway.ConnectionStateListener() {
            @Override
            public void onGatewayStarted(Gateway gateway) {
                XLog.d("XLinkMqttManager", "LocalGateway onGatewayStarted(): gateway = [" + gateway + "]");
                // Connects through the field, so the broker connection belongs to the gateway that
                // this manager now holds.
                MqttServiceManager.this.gateway.connectBroker();
                notifyStarted();
            }

            @Override
            public void onGatewayStopped(Gateway gateway) {
                XLog.d("XLinkMqttManager", "LocalGateway onGatewayStopped(): gateway = [" + gateway + "]");
                notifyStopped();
            }

            @Override
            public void onBrokerConnected() {
                XLog.d("XLinkMqttManager", "LocalGateway onBrokerConnected()");
            }

            @Override
            public void onBrokerDisconnected() {
                XLog.d("XLinkMqttManager", "LocalGateway onBrokerDisconnected()");
            }

            @Override
            public void onClientConnected(ClientAddress handler) {
                XLog.d("XLinkMqttManager", "LocalGateway onClientConnected(): handler = [" + handler.toString() + "]");
            }

            @Override
            public void onClientDisconnected(ClientAddress handler) {
                XLog.d("XLinkMqttManager", "LocalGateway onClientDisconnected(): handler = [" + handler.toString() + "]");
            }
        });

        // The gateway is started with the builder's default parameters.
        GWParameters parameter = GWParameters.newBuilder()
                .build();
        gateway.start(parameter);
    }

    public Gateway getGateway() {
        return gateway;
    }

    /**
     * Listeners are called in list order on the thread that delivers the gateway callback.
     */
    private void notifyStarted() {
        for (ServiceStateListener listener : listeners) {
            listener.onStarted();
        }
    }

    private void notifyStopped() {
        for (ServiceStateListener listener : listeners) {
            listener.onStopped();
        }
    }

}
