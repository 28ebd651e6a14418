// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, a control message.
package org.eclipse.paho.mqttsn.gateway.messages.control;

/**
 * A control message; type 1 says the client's keep-alive expired, and the gateway drops it.
 */
public class ControlMessage {
    private int msgType;

    public int getMsgType() {
        return msgType;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }
}
