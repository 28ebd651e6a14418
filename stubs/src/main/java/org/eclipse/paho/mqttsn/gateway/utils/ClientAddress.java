// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, a client's address.
package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;

/**
 * Where an MQTT-SN client sends from; the gateway answers there.
 */
public class ClientAddress extends Address {
    public ClientAddress(InetAddress ip, int port) {
        super(ip, port);
    }
}
