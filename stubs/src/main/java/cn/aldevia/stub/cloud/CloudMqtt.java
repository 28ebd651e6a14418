// Plain stand-in of the vendor's cloud for tests and the example: its MQTT side, a client of the broker.
package cn.aldevia.stub.cloud;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Answers the app's requests on the cloud topics and pushes to it. Every payload is a TLV
 * packet: type:u16, length:u16 (bytes after these 4), body; ints big-endian. Data points are
 * index:u8, flags:u16 (type << 12 | value length), value, back to back.
 * <pre>
 * $9/{device}  0x09 msgId:u16 flags:u8                 -> $a/{device} 0x0A msgId kind:u8(0 ok) flags:u8(0x40) points
 * $7/{device}  0x07 msgId flags [bit7 nameLen:u16 name] points -> $8/{device} 0x08 msgId status:u8, then $6 push
 * $w/{device}  0x20 msgId flags count:u8 index:u8*count -> $x/{device} 0x21 msgId flags:u8(0x40) points
 * $l/{device}  0x15 msgId                              -> $m/{device} 0x16 msgId kind ticket:4
 * $f           0x0F msgId pidLen:u16 pid macLen:u16 mac ticket:4 pairingId:u16 keyLen:u16 key
 *              -> $g/{user} 0x10 msgId result:u8(1 ok) deviceId:u32 time:u32 pairingId:u16 keyLen:u16 key
 * $a1/{user}   0x26 msgId flags nameLen:u16 pin [bit7 macLen:u16 mac pidLen:u16 pid] [bit6|5 timeout:u32]
 *              -> $a2/{user} 0x27 msgId result:u8(1 ok) [codeLen:u16 code expires:u32]
 * pushes: $6/{device} 0x06 flags:u8(0x48) time:u64 points; $y/{device} 0x22 state:u16(1 on, 2 off) len:u16(0);
 *         $e 0x0E event:u16(5) len:u16(6) flag:u8(0x40) user:u32 reason:u8(1); $d/{user} 0x0D fromType:u8
 *         fromId:u32 msgType:u16 flags:u8 payload
 * </pre>
 */
class CloudMqtt implements MqttCallbackExtended {
    private static final String[] REQUESTS = {"$9/+", "$7/+", "$w/+", "$l/+", "$f", "$a1/+"};
    private static final byte[] NONE = new byte[0];

    private final CloudStore store;
    private final MqttAsyncClient client;

    CloudMqtt(CloudStore store, String host, int port) throws MqttException {
        this.store = store;
        client = new MqttAsyncClient("tcp://" + host + ":" + port, "cloud-stand-in-" + UUID.randomUUID().toString().substring(0, 8), new MemoryPersistence());
        client.setCallback(this);
    }

    void start() throws MqttException {
        MqttConnectOptions options = new MqttConnectOptions();
        options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        options.setCleanSession(true);
        options.setAutomaticReconnect(true);
        options.setMaxReconnectDelay(2000);
        options.setMaxInflight(1000);
        client.connect(options).waitForCompletion(15000);
        client.subscribe(REQUESTS, new int[]{1, 1, 1, 1, 1, 1}).waitForCompletion(15000);
    }

    void stop() throws MqttException {
        if (client.isConnected()) {
            client.disconnect().waitForCompletion(5000);
        }
        client.close();
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (reconnect) {
            try {
                client.subscribe(REQUESTS, new int[]{1, 1, 1, 1, 1, 1});
            } catch (MqttException e) {
                System.err.println("cloud stand-in: resubscribe failed: " + e);
            }
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        System.err.println("cloud stand-in: broker connection lost, reconnecting: " + cause);
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }

    /** A request that can't be read is dropped (an exception here would drop the connection). */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        try {
            handle(topic, ByteBuffer.wrap(message.getPayload()));
        } catch (RuntimeException e) {
            System.err.println("cloud stand-in: bad request on " + topic + ": " + e);
        }
    }

    private void handle(String topic, ByteBuffer in) {
        int type = in.getShort() & 0xFFFF;
        int length = in.getShort() & 0xFFFF;
        int slash = topic.indexOf('/');
        String head = slash < 0 ? topic : topic.substring(0, slash);
        int id = slash < 0 ? 0 : Integer.parseInt(topic.substring(slash + 1));
        short msgId = in.getShort();
        switch (head) {
            case "$9": {
                byte[] points = points(id);
                publish("$a/" + id, packet(0x0A, 4 + points.length).putShort(msgId).put((byte) (points == NONE ? 1 : 0))
                        .put((byte) (points == NONE ? 0 : 0x40)).put(points));
                break;
            }
            case "$7": {
                byte flags = in.get();
                int used = 3;
                if ((flags & 0x80) != 0) {
                    int nameLen = in.getShort() & 0xFFFF;
                    in.position(in.position() + nameLen);
                    used += 2 + nameLen;
                }
                byte[] points = new byte[Math.min(length - used, in.remaining())];
                in.get(points);
                int status;
                try {
                    status = store.setDataPoints(id, points);
                } catch (CloudStore.Failure e) {
                    status = 1;
                }
                publish("$8/" + id, packet(0x08, 3).putShort(msgId).put((byte) status));
                if (status == 0 && points.length > 0) {
                    pushDataPoints(id, points);
                }
                break;
            }
            case "$w": {
                in.get();
                int[] indexes = new int[in.get() & 0xFF];
                for (int i = 0; i < indexes.length; i++) {
                    indexes[i] = in.get() & 0xFF;
                }
                byte[] points = points(id, indexes);
                publish("$x/" + id, packet(0x21, 3 + points.length).putShort(msgId).put((byte) (points == NONE ? 0 : 0x40)).put(points));
                break;
            }
            case "$l": {
                byte[] ticket;
                byte kind = 0;
                try {
                    ticket = store.newTicket(id);
                } catch (CloudStore.Failure e) {
                    ticket = new byte[4];
                    kind = 1;
                }
                publish("$m/" + id, packet(0x16, 7).putShort(msgId).put(kind).put(ticket));
                break;
            }
            case "$f":
                subscribe(in, msgId);
                break;
            case "$a1":
                subCode(in, id, msgId);
                break;
            default:
                break;
        }
    }

    /** The device's points, or NONE when there is no such device. */
    private byte[] points(int deviceId, int... indexes) {
        try {
            return store.dataPoints(deviceId, indexes);
        } catch (CloudStore.Failure e) {
            return NONE;
        }
    }

    private void subscribe(ByteBuffer in, short msgId) {
        byte[] pid = new byte[in.getShort()];
        in.get(pid);
        byte[] mac = new byte[in.getShort()];
        in.get(mac);
        byte[] ticket = new byte[Math.min(4, in.remaining())];
        in.get(ticket);
        int pairingId = in.remaining() >= 2 ? in.getShort() & 0xFFFF : 0;
        byte[] key = new byte[in.remaining() >= 2 ? in.getShort() : 0];
        in.get(key);
        int uid = store.lastUser();
        if (uid == 0) {
            return;
        }
        ByteBuffer out;
        try {
            CloudStore.Device device = store.subscribeByTicket(uid, new String(pid, StandardCharsets.UTF_8), mac, ticket, pairingId, key);
            out = packet(0x10, 15 + key.length).putShort(msgId).put((byte) 1).putInt(device.id)
                    .putInt((int) (System.currentTimeMillis() / 1000)).putShort((short) pairingId).putShort((short) key.length).put(key);
        } catch (CloudStore.Failure e) {
            out = packet(0x10, 11).putShort(msgId).put((byte) (e.code < 100 ? e.code : 4)).putInt(0).putInt(0);
        }
        publish("$g/" + uid, out);
    }

    private void subCode(ByteBuffer in, int uid, short msgId) {
        byte flags = in.get();
        byte[] pin = new byte[in.getShort()];
        in.get(pin);
        String mac = "", pid = "";
        if ((flags & 0x80) != 0) {
            byte[] bytes = new byte[in.getShort()];
            in.get(bytes);
            mac = new String(bytes, StandardCharsets.UTF_8);
            bytes = new byte[in.getShort()];
            in.get(bytes);
            pid = new String(bytes, StandardCharsets.UTF_8);
        }
        int timeout = (flags & 0x60) != 0 && in.remaining() >= 4 ? in.getInt() : 0;
        ByteBuffer out;
        try {
            byte[] code = store.newSubCode(pid, mac, new String(pin, StandardCharsets.UTF_8));
            int expires = (int) (System.currentTimeMillis() / 1000 + (timeout > 0 ? timeout : 600));
            out = packet(0x27, 9 + code.length).putShort(msgId).put((byte) 1).putShort((short) code.length).put(code).putInt(expires);
        } catch (CloudStore.Failure e) {
            out = packet(0x27, 3).putShort(msgId).put((byte) e.code);
        }
        publish("$a2/" + uid, out);
    }

    /** "$6/{device}": the device's data points changed. */
    void pushDataPoints(int deviceId, byte[] points) {
        publish("$6/" + deviceId, packet(0x06, 9 + points.length).put((byte) 0x48).putLong(System.currentTimeMillis()).put(points));
    }

    /** "$y/{device}": the device came online or went offline. */
    void pushOnline(int deviceId, boolean online) {
        publish("$y/" + deviceId, packet(0x22, 4).putShort((short) (online ? 1 : 2)).putShort((short) 0));
    }

    /** "$e": single sign-on kick-off of the user (system event 5, reason 1). */
    void kickOff(int uid) {
        publish("$e", packet(0x0E, 10).putShort((short) 5).putShort((short) 6).put((byte) 0x40).putInt(uid).put((byte) 1));
    }

    /** "$d/{user}": an event notify for the user. */
    void notifyEvent(int uid, int fromType, int fromId, int msgType, byte[] payload) {
        publish("$d/" + uid, packet(0x0D, 8 + payload.length).put((byte) fromType).putInt(fromId).putShort((short) msgType)
                .put((byte) 0).put(payload));
    }

    private static ByteBuffer packet(int type, int length) {
        return ByteBuffer.allocate(4 + length).putShort((short) type).putShort((short) length);
    }

    private void publish(String topic, ByteBuffer packet) {
        try {
            client.publish(topic, packet.array(), 1, false);
        } catch (MqttException e) {
            System.err.println("cloud stand-in: publish to " + topic + " failed: " + e);
        }
    }
}
