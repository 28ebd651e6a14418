// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, its own address.
package org.eclipse.paho.mqttsn.gateway.utils;

import java.net.InetAddress;

/**
 * The gateway's own UDP endpoint on this machine.
 */
public class GatewayAddress extends Address {
    public GatewayAddress(InetAddress ip, int port) {
        super(ip, port);
    }
}
