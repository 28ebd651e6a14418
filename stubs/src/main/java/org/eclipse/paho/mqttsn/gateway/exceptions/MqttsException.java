// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, a broker-link failure.
package org.eclipse.paho.mqttsn.gateway.exceptions;

/**
 * Thrown by a broker connection that can't take a message or can't connect.
 */
public class MqttsException extends Exception {
}
