// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, a UDP endpoint.
package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;
import java.util.Objects;

/**
 * An IP address and UDP port. Two addresses are equal when both parts are, whatever their kind.
 */
public class Address {
    private final InetAddress ip;
    private final int port;

    public Address(InetAddress ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    public InetAddress getIPaddress() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * "ip:port", the key under which callers file a client.
     */
    public String getIpAddressInfo() {
        return ip.getHostAddress() + ":" + port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Address && ((Address) o).port == port && Objects.equals(((Address) o).ip, ip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, port);
    }

    @Override
    public String toString() {
        return getIpAddressInfo();
    }
}
