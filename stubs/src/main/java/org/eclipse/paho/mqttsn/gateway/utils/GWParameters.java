// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway settings.
package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;

/**
 * Gateway settings. Defaults: gateway id 1, UDP port 20000 (0 takes a free port, which start
 * then writes back here), broker "localhost":1883, which a broker connection is only told.
 */
public class GWParameters {
    private int gwId = 1;
    private int udpPort = 20000;
    private String brokerURL = "localhost";
    private int brokerTcpPort = 1883;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public GWParameters build() {
            return new GWParameters();
        }
    }

    public int getGwId() {
        return gwId;
    }

    public void setGwId(int gwId) {
        this.gwId = gwId;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public String getBrokerURL() {
        return brokerURL;
    }

    public void setBrokerURL(String brokerURL) {
        this.brokerURL = brokerURL;
    }

    public int getBrokerTcpPort() {
        return brokerTcpPort;
    }

    public void setBrokerTcpPort(int brokerTcpPort) {
        this.brokerTcpPort = brokerTcpPort;
    }

    public GatewayAddress getGatewayAddress() {
        return new GatewayAddress(InetAddress.getLoopbackAddress(), udpPort);
    }
}
