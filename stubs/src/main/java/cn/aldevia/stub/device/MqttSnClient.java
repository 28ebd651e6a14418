// Plain stand-in of a device for tests and the example: its MQTT-SN (v1.2) client over UDP.
package cn.aldevia.stub.device;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * One MQTT-SN client link to a gateway, from one UDP socket on the device's address: CONNECT,
 * then PINGREQ at once and every half keep-alive, QoS 0 PUBLISH by topic id, PUBACK for the
 * gateway's QoS 1 PUBLISH, REGACK for its REGISTER. The link counts as lost when the gateway
 * sends DISCONNECT or is silent for twice the keep-alive.
 */
final class MqttSnClient {
    /**
     * Hears what comes from the gateway.
     */
    interface Handler {
        void onConnected();

        void onPublish(int topicId, byte[] payload);

        void onLost();
    }

    private final DatagramSocket socket;
    private final String clientId;
    private final int keepAlive;
    private final Handler handler;
    private final Set<Integer> registered = new HashSet<>();
    private final ScheduledExecutorService pinger = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "device MQTT-SN ping");
        thread.setDaemon(true);
        return thread;
    });
    private volatile InetSocketAddress gateway;
    private volatile boolean connected;
    private volatile long lastHeard;

    MqttSnClient(InetAddress localAddress, String clientId, int keepAlive, Handler handler) throws IOException {
        this.socket = new DatagramSocket(new InetSocketAddress(localAddress, 0));
        this.clientId = clientId;
        this.keepAlive = keepAlive;
        this.handler = handler;
        Thread reader = new Thread(this::read, "device MQTT-SN");
        reader.setDaemon(true);
        reader.start();
        long period = Math.max(500, keepAlive * 500L);
        pinger.scheduleAtFixedRate(this::ping, period, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Whether the link to this gateway is up and the gateway was heard within the keep-alive.
     */
    boolean isAlive(InetSocketAddress to) {
        return connected && to.equals(gateway) && System.currentTimeMillis() - lastHeard < keepAlive * 1000L;
    }

    /**
     * Sends CONNECT (clean session, protocol 1, keep-alive, client id) to the gateway; the link is
     * up at its CONNACK.
     */
    synchronized void connect(InetSocketAddress to) {
        connected = false;
        registered.clear();
        gateway = to;
        byte[] id = clientId.getBytes(StandardCharsets.UTF_8);
        send(0x04, ByteBuffer.allocate(4 + id.length).put((byte) 0x04).put((byte) 1).putShort((short) keepAlive).put(id));
    }

    /**
     * Sends DISCONNECT and forgets the link.
     */
    synchronized void disconnect() {
        if (gateway != null) send(0x18, ByteBuffer.allocate(0));
        connected = false;
    }

    /**
     * PUBLISH at QoS 0: flags (topic id type 1 for an id the gateway did not REGISTER), topic id,
     * message id 0, data.
     */
    synchronized void publish(int topicId, byte[] payload) {
        if (!connected) return;
        int flags = registered.contains(topicId) ? 0 : 1;
        send(0x0C, ByteBuffer.allocate(5 + payload.length).put((byte) flags).putShort((short) topicId).putShort((short) 0).put(payload));
    }

    private void ping() {
        if (!connected) return;
        if (System.currentTimeMillis() - lastHeard > keepAlive * 2000L) {
            lost("gateway silent");
        } else {
            send(0x16, ByteBuffer.allocate(0));
        }
    }

    private void lost(String why) {
        if (!connected) return;
        connected = false;
        DeviceStandIn.log("MQTT-SN link lost: " + why);
        handler.onLost();
    }

    private void read() {
        byte[] buffer = new byte[65535];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                if (!packet.getSocketAddress().equals(gateway)) continue;
                lastHeard = System.currentTimeMillis();
                ByteBuffer in = ByteBuffer.wrap(buffer, 0, packet.getLength());
                int length = in.get() & 0xFF;
                if (length == 1) length = in.getShort() & 0xFFFF;
                in.limit(Math.min(length, packet.getLength()));
                receive(in.get() & 0xFF, in);
            } catch (IOException | RuntimeException e) {
                if (!socket.isClosed()) DeviceStandIn.log("MQTT-SN message failed: " + e);
            }
        }
    }

    private void receive(int type, ByteBuffer in) {
        switch (type) {
            case 0x05: // CONNACK: return code
                if (in.get() != 0) {
                    DeviceStandIn.log("gateway refused CONNECT");
                    break;
                }
                connected = true;
                DeviceStandIn.log("MQTT-SN connected to " + gateway);
                send(0x16, ByteBuffer.allocate(0));
                handler.onConnected();
                break;
            case 0x0A: { // REGISTER: topic id, msg id, name
                int topicId = in.getShort() & 0xFFFF;
                int msgId = in.getShort() & 0xFFFF;
                synchronized (this) {
                    registered.add(topicId);
                }
                send(0x0B, ByteBuffer.allocate(5).putShort((short) topicId).putShort((short) msgId).put((byte) 0));
                break;
            }
            case 0x0C: { // PUBLISH: flags, topic id, msg id, data
                int flags = in.get();
                int topicId = in.getShort() & 0xFFFF;
                int msgId = in.getShort() & 0xFFFF;
                byte[] data = new byte[in.remaining()];
                in.get(data);
                if ((flags >> 5 & 3) == 1) {
                    send(0x0D, ByteBuffer.allocate(5).putShort((short) topicId).putShort((short) msgId).put((byte) 0));
                }
                handler.onPublish(topicId, data);
                break;
            }
            case 0x18: // DISCONNECT
                lost("gateway sent DISCONNECT");
                break;
            default: // PINGRESP, PUBACK, REGACK ...: only heard
        }
    }

    /**
     * Header: length (one byte, or 0x01 and two bytes when longer than 255), message type.
     */
    private void send(int type, ByteBuffer body) {
        InetSocketAddress to = gateway;
        if (to == null) return;
        byte[] data = body.array();
        int length = data.length + 2;
        ByteBuffer out = length > 255
                ? ByteBuffer.allocate(length + 2).put((byte) 1).putShort((short) (length + 2))
                : ByteBuffer.allocate(length).put((byte) length);
        byte[] bytes = out.put((byte) type).put(data).array();
        try {
            socket.send(new DatagramPacket(bytes, bytes.length, to));
        } catch (IOException e) {
            DeviceStandIn.log("MQTT-SN send failed: " + e);
        }
    }
}
