// Stand-in replacement of outside code that no registry serves: MQTT-SN gateway, one client's session.
package org.eclipse.paho.mqttsn.gateway.core;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.paho.mqttsn.gateway.broker.AbstractBrokerConnection;
import org.eclipse.paho.mqttsn.gateway.exceptions.MqttsException;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnack;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttConnect;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttIdMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttMessage;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPingReq;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubComp;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRec;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPubRel;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttPublish;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSuback;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttSubscribe;
import org.eclipse.paho.mqttsn.gateway.messages.mqtt.MqttUnsubscribe;
import org.eclipse.paho.mqttsn.gateway.utils.ClientAddress;
import org.eclipse.paho.mqttsn.gateway.utils.GatewayLogger;

/**
 * One client's session: its topic-id table, the MQTT-SN messages it sends turned into MQTT
 * messages for its broker connection, and the broker connection's messages turned back into
 * MQTT-SN. Pre-defined ids (set by a(Map) and a(int, Map)) go out with topic id type 1, ids
 * the client registered or subscribed and ids the gateway registered with type 0; either type
 * is taken in. Table methods lock this object and call nothing outside it.
 */
public class a implements d, AbstractBrokerConnection.Listener {
    private final Dispatcher dispatcher;
    private final ClientAddress address;
    private final AbstractBrokerConnection broker;
    private final Map<Integer, String> names = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    private final Set<Integer> predefined = new HashSet<>();
    /**
     * Topic id of each message id that waits for the broker's PUBACK or SUBACK.
     */
    private final Map<Integer, Integer> pending = new HashMap<>();
    private int nextTopicId = 1;
    private int nextMsgId = 1;

    a(Dispatcher dispatcher, ClientAddress address, AbstractBrokerConnection broker) {
        this.dispatcher = dispatcher;
        this.address = address;
        this.broker = broker;
    }

    ClientAddress getAddress() {
        return address;
    }

    AbstractBrokerConnection getBroker() {
        return broker;
    }

    /**
     * Names of the topics that have an id for this client.
     */
    public synchronized Collection<String> a() {
        return new ArrayList<>(ids.keySet());
    }

    /**
     * Reserves count topic ids in a row and gives the first.
     */
    public synchronized int a(int count) {
        int first = nextTopicId;
        nextTopicId += count;
        return first;
    }

    /**
     * Maps a reserved range: the topic under key k (from 1) gets id initId + k - 1. Gives the
     * first and last id of the range, or null when initId names no range (0 or less).
     */
    public synchronized Map.Entry<Integer, Integer> a(int initId, Map<Integer, String> topics) {
        if (initId <= 0 || topics.isEmpty()) return null;
        int last = initId;
        for (Map.Entry<Integer, String> topic : topics.entrySet()) {
            int id = initId + topic.getKey() - 1;
            put(id, topic.getValue(), true);
            last = Math.max(last, id);
        }
        return new AbstractMap.SimpleEntry<>(initId, last);
    }

    /**
     * Adds pre-defined topic ids.
     */
    public synchronized void a(Map<Integer, String> topics) {
        topics.forEach((id, name) -> put(id, name, true));
    }

    /**
     * Forgets these topic ids.
     */
    public synchronized void a(Collection<Integer> topicIds) {
        for (Integer id : topicIds) {
            String name = names.get(id);
            if (name != null) remove(name);
        }
    }

    /**
     * Forgets these topic names.
     */
    public synchronized void b(Collection<String> topicNames) {
        topicNames.forEach(this::remove);
    }

    /**
     * Forgets the whole table.
     */
    public synchronized void c() {
        names.clear();
        ids.clear();
        predefined.clear();
        pending.clear();
        nextTopicId = 1;
    }

    private void put(int id, String name, boolean isPredefined) {
        remove(name);
        String old = names.get(id);
        if (old != null) remove(old);
        names.put(id, name);
        ids.put(name, id);
        if (isPredefined) predefined.add(id);
    }

    private void remove(String name) {
        Integer id = ids.remove(name);
        if (id != null) {
            names.remove(id);
            predefined.remove(id);
        }
    }

    private synchronized int idOf(String name) {
        Integer id = ids.get(name);
        if (id != null) return id;
        put(nextTopicId, name, false);
        return nextTopicId++;
    }

    /**
     * The topic that a message with these flags names by topicId: a short name (type 2) is the
     * two bytes themselves, else the table's name, null when it has none.
     */
    private synchronized String topicName(int flags, int topicId) {
        if ((flags & 3) == 2) {
            return new String(new byte[]{(byte) (topicId >> 8), (byte) topicId}, StandardCharsets.UTF_8);
        }
        return names.get(topicId);
    }

    private synchronized void await(int msgId, int topicId) {
        pending.put(msgId, topicId);
    }

    @Override
    public void handleClientPacket(int type, ByteBuffer in) throws MqttsException {
        switch (type) {
            case 0x04: { // CONNECT: flags, protocol id, duration, client id (a will is not kept)
                in.getShort();
                int keepAlive = in.getShort() & 0xFFFF;
                broker.sendMqttMessage(new MqttConnect(text(in), keepAlive));
                break;
            }
            case 0x0A: { // REGISTER: topic id (0), msg id, topic name
                in.getShort();
                int msgId = in.getShort() & 0xFFFF;
                String name = text(in);
                send(0x0B, ByteBuffer.allocate(5).putShort((short) idOf(name)).putShort((short) msgId).put((byte) 0));
                broker.sendMqttMessage(MqttSubscribe.topicRegister(msgId, name));
                break;
            }
            case 0x0C: { // PUBLISH: flags, topic id, msg id, data
                int flags = in.get();
                int topicId = in.getShort() & 0xFFFF;
                int msgId = in.getShort() & 0xFFFF;
                String name = topicName(flags, topicId);
                if (name == null) {
                    send(0x0D, ByteBuffer.allocate(5).putShort((short) topicId).putShort((short) msgId).put((byte) 2));
                    break;
                }
                MqttPublish publish = new MqttPublish();
                publish.setDup((flags & 0x80) != 0);
                publish.setQos(qos(flags));
                publish.setRetain((flags & 0x10) != 0);
                publish.setTopicName(name);
                publish.setMsgId(msgId);
                publish.setPayload(rest(in));
                if (publish.getQos() > 0) await(msgId, topicId);
                broker.sendMqttMessage(publish);
                break;
            }
            case 0x0D: { // PUBACK: topic id, msg id, return code
                in.getShort();
                broker.sendMqttMessage(withId(new MqttPuback(), in));
                break;
            }
            case 0x0E: // PUBCOMP
                broker.sendMqttMessage(withId(new MqttPubComp(), in));
                break;
            case 0x0F: // PUBREC
                broker.sendMqttMessage(withId(new MqttPubRec(), in));
                break;
            case 0x10: // PUBREL
                broker.sendMqttMessage(withId(new MqttPubRel(), in));
                break;
            case 0x12: { // SUBSCRIBE: flags, msg id, topic name or id
                int flags = in.get();
                int msgId = in.getShort() & 0xFFFF;
                int given = (flags & 3) == 0 ? 0 : in.getShort() & 0xFFFF;
                String name = (flags & 3) == 0 ? text(in) : topicName(flags, given);
                if (name == null) {
                    send(0x13, ByteBuffer.allocate(6).put((byte) 0).putShort((short) given).putShort((short) msgId).put((byte) 2));
                    break;
                }
                boolean wildcard = name.contains("#") || name.contains("+");
                await(msgId, (flags & 3) == 1 ? given : (flags & 3) == 2 || wildcard ? 0 : idOf(name));
                broker.sendMqttMessage(new MqttSubscribe(msgId, name, qos(flags)));
                break;
            }
            case 0x14: { // UNSUBSCRIBE: flags, msg id, topic name or id
                int flags = in.get();
                int msgId = in.getShort() & 0xFFFF;
                String name = (flags & 3) == 0 ? text(in) : topicName(flags, in.getShort() & 0xFFFF);
                if (name == null) {
                    send(0x15, ByteBuffer.allocate(2).putShort((short) msgId));
                } else {
                    broker.sendMqttMessage(new MqttUnsubscribe(msgId, name));
                }
                break;
            }
            case 0x16: // PINGREQ
                broker.sendMqttMessage(new MqttPingReq());
                break;
            case 0x18: // DISCONNECT
                dispatcher.drop(this);
                break;
            default:
                GatewayLogger.info("ignored MQTT-SN message type " + type + " from " + address);
        }
    }

    @Override
    public synchronized void handleBrokerMessage(MqttMessage message) {
        switch (message.getMsgType()) {
            case 2: // CONNACK: return code
                send(0x05, ByteBuffer.allocate(1).put((byte) ((MqttConnack) message).getReturnCode()));
                break;
            case 3:
                publish((MqttPublish) message);
                break;
            case 4: { // PUBACK: topic id, msg id, return code
                int msgId = ((MqttPuback) message).getMsgId() & 0xFFFF;
                Integer topicId = pending.remove(msgId);
                send(0x0D, ByteBuffer.allocate(5).putShort((short) (topicId == null ? 0 : topicId)).putShort((short) msgId).put((byte) 0));
                break;
            }
            case 5:
                send(0x0F, msgId(message));
                break;
            case 6:
                send(0x10, msgId(message));
                break;
            case 7:
                send(0x0E, msgId(message));
                break;
            case 9: { // SUBACK: flags (granted QoS), topic id, msg id, return code
                MqttSuback suback = (MqttSuback) message;
                int msgId = suback.getMsgId() & 0xFFFF;
                Integer topicId = pending.remove(msgId);
                send(0x13, ByteBuffer.allocate(6).put((byte) ((suback.getGrantedQoS() & 3) << 5))
                        .putShort((short) (topicId == null ? 0 : topicId)).putShort((short) msgId).put((byte) 0));
                break;
            }
            case 11:
                send(0x15, msgId(message));
                break;
            case 13:
                send(0x17, ByteBuffer.allocate(0));
                break;
            default:
                byte[] raw = message.toBytes();
                if (raw != null && raw.length > 0) dispatcher.sendRaw(address, raw);
        }
    }

    /**
     * PUBLISH to the client under the topic's id; a topic without one gets a new id, which a
     * REGISTER tells the client first.
     */
    private void publish(MqttPublish publish) {
        Integer id = ids.get(publish.getTopicName());
        if (id == null) {
            id = idOf(publish.getTopicName());
            byte[] name = publish.getTopicName().getBytes(StandardCharsets.UTF_8);
            send(0x0A, ByteBuffer.allocate(4 + name.length).putShort(id.shortValue()).putShort((short) nextMsgId).put(name));
            nextMsgId = nextMsgId % 0xFFFF + 1;
        }
        int flags = (publish.isDup() ? 0x80 : 0) | Math.max(publish.getQos(), 0) << 5
                | (publish.isRetain() ? 0x10 : 0) | (predefined.contains(id) ? 1 : 0);
        byte[] payload = publish.getPayload() == null ? new byte[0] : publish.getPayload();
        send(0x0C, ByteBuffer.allocate(5 + payload.length).put((byte) flags).putShort(id.shortValue())
                .putShort((short) publish.getMsgId()).put(payload));
    }

    @Override
    public void onConnected(String brokerIp, int brokerPort) {
        GatewayLogger.info("client " + address + " linked to broker " + brokerIp + ":" + brokerPort);
    }

    @Override
    public void onDisconnected(String brokerIp, int brokerPort) {
        dispatcher.drop(this);
    }

    private void send(int type, ByteBuffer body) {
        dispatcher.send(address, type, body.array());
    }

    private static ByteBuffer msgId(MqttMessage message) {
        return ByteBuffer.allocate(2).putShort((short) ((MqttIdMessage) message).getMsgId());
    }

    private static MqttIdMessage withId(MqttIdMessage message, ByteBuffer in) {
        message.setMsgId(in.getShort() & 0xFFFF);
        return message;
    }

    /**
     * QoS bits 6-5 of the flags; -1 (both set) is taken as 0.
     */
    private static int qos(int flags) {
        int qos = (flags >> 5) & 3;
        return qos == 3 ? 0 : qos;
    }

    private static byte[] rest(ByteBuffer in) {
        byte[] bytes = new byte[in.remaining()];
        in.get(bytes);
        return bytes;
    }

    private static String text(ByteBuffer in) {
        return new String(rest(in), StandardCharsets.UTF_8);
    }
}
