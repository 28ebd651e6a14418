// Plain stand-in of a device for tests and the example: its main, settings and UDP discovery.
package cn.aldevia.stub.device;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A device on the local network. It listens for UDP on its address (and, when given, a
 * broadcast address) at port 10000, answers a discovery (command 1) for its product id, and MAC
 * when one is asked for, with a notify (command 2) to the sender, and on a connect request
 * (command 3) opens MQTT-SN to the sender's address at the gateway port the request names.
 * Frames may start with the header "xlink", version:u8, payloadLen:u16, payload; then
 * command:u16, length:u16 (of what follows), body, big-endian.
 *
 * <pre>
 * DeviceStandIn --mac A0B1C2D30001 [--ip 10.231.0.2] [--broadcast 10.231.0.255] [--port 10000]
 *     [--pid 1607d4a4a1f50001] [--pin 1234] [--seed file] [--dp 1=byte:40]... [--pairing 1=hexkey]...
 *     [--keepalive 60] [--encrypt 1]
 * </pre>
 * The seed (default: device-seed.properties on the class path) holds, under the MAC, product,
 * pin, pairing.ID=hex signature and dp.INDEX=type:value (bool, byte, short, ushort, int, uint,
 * long, ulong, float, double, string, bytes as hex); the command line overrides it.
 */
public final class DeviceStandIn {
    private static volatile String tag = "device";

    private final DeviceState state;
    private final MqttSnClient client;
    private final DatagramSocket unicast;

    DeviceStandIn(DeviceState state, InetAddress ip, InetAddress broadcast, int port, int keepAlive, int encryptType)
            throws IOException {
        this.state = state;
        DeviceProtocol protocol = new DeviceProtocol(state, encryptType);
        client = new MqttSnClient(ip, DeviceState.hex(state.mac).toLowerCase(), keepAlive, protocol);
        protocol.setClient(client);
        unicast = bind(ip, port);
        listen(unicast);
        if (broadcast != null) listen(bind(broadcast, port));
        log("listens on UDP " + ip.getHostAddress() + ":" + port
                + (broadcast != null ? " and " + broadcast.getHostAddress() + ":" + port : "")
                + ", product " + state.productId);
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        List<String> points = new ArrayList<>();
        List<String> pairings = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--dp": points.add(args[i + 1]); break;
                case "--pairing": pairings.add(args[i + 1]); break;
                default: options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
            }
        }
        String mac = options.get("mac");
        if (mac == null || args.length % 2 != 0) {
            System.err.println("usage: DeviceStandIn --mac HEX [--ip ADDR] [--broadcast ADDR] [--port 10000] [--pid ID]"
                    + " [--pin PIN] [--seed FILE] [--dp INDEX=TYPE:VALUE]... [--pairing ID=HEX]... [--keepalive 60]"
                    + " [--encrypt 0|1]");
            System.exit(2);
        }
        mac = mac.toUpperCase();
        tag = "device " + mac;
        Properties seed = new Properties();
        try (InputStream in = options.containsKey("seed") ? new FileInputStream(options.get("seed"))
                : DeviceStandIn.class.getResourceAsStream("/device-seed.properties")) {
            if (in != null) seed.load(in);
        }
        String prefix = mac + ".";
        String pid = options.getOrDefault("pid", seed.getProperty(prefix + "product"));
        if (pid == null) {
            System.err.println("no product id for " + mac + ": give --pid or a seed entry " + prefix + "product");
            System.exit(2);
        }
        DeviceState state = new DeviceState(pid, DeviceState.hex(mac), options.getOrDefault("pin", seed.getProperty(prefix + "pin")));
        for (String key : seed.stringPropertyNames()) {
            if (key.startsWith(prefix + "dp.")) points.add(0, key.substring(prefix.length() + 3) + "=" + seed.getProperty(key));
            if (key.startsWith(prefix + "pairing.")) pairings.add(0, key.substring(prefix.length() + 8) + "=" + seed.getProperty(key));
        }
        for (String point : points) {
            String[] kv = point.split("=", 2);
            state.seedPoint(Integer.parseInt(kv[0].trim()), kv[1]);
        }
        for (String pairing : pairings) {
            String[] kv = pairing.split("=", 2);
            state.addPairing(Integer.parseInt(kv[0].trim()), DeviceState.hex(kv[1].trim()));
        }
        new DeviceStandIn(state,
                InetAddress.getByName(options.getOrDefault("ip", "0.0.0.0")),
                options.containsKey("broadcast") ? InetAddress.getByName(options.get("broadcast")) : null,
                Integer.parseInt(options.getOrDefault("port", "10000")),
                Integer.parseInt(options.getOrDefault("keepalive", "60")),
                Integer.parseInt(options.getOrDefault("encrypt", "1")));
    }

    static void log(String message) {
        System.out.println("[" + tag + "] " + message);
    }

    /**
     * A socket on the address and port, shared with other devices on the same address (a
     * broadcast address is heard by all of them).
     */
    private static DatagramSocket bind(InetAddress address, int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.setBroadcast(true);
        socket.bind(new InetSocketAddress(address, port));
        return socket;
    }

    private void listen(DatagramSocket socket) {
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    receive(ByteBuffer.wrap(Arrays.copyOf(buffer, packet.getLength())),
                            (InetSocketAddress) packet.getSocketAddress());
                } catch (IOException | RuntimeException e) {
                    if (!socket.isClosed()) log("UDP message failed: " + e);
                }
            }
        }, "device UDP " + socket.getLocalSocketAddress());
        thread.start();
    }

    private void receive(ByteBuffer in, InetSocketAddress from) throws IOException {
        if (in.remaining() >= 8 && new String(in.array(), 0, 5, StandardCharsets.US_ASCII).equals("xlink")) {
            in.position(6);
            in.position(8 + (in.getShort() & 0xFFFF));
        }
        int command = in.getShort();
        in.getShort();
        if (command == 1) {
            discover(in, from);
        } else if (command == 3) { // seq:u16, version:u8, gateway port:u16, gateway id:u8
            in.getShort();
            in.get();
            InetSocketAddress gateway = new InetSocketAddress(from.getAddress(), in.getShort() & 0xFFFF);
            if (!client.isAlive(gateway)) {
                log("connect request: MQTT-SN to " + gateway + ", gateway id " + in.get());
                client.connect(gateway);
            }
        }
    }

    /**
     * Command 1: id:u16, version:u8, dataLength:u16, frame (type:u8, len:u16, pidLen:u16, pid,
     * [type 1: macLen:u16, mac]). A match gets command 2: id:u16, version:u8, bound:u8,
     * dataLength:u16 0, frame (type 1, len:u16, pidLen:u16, pid, macLen:u16, mac).
     */
    private void discover(ByteBuffer in, InetSocketAddress from) throws IOException {
        short id = in.getShort();
        in.get();
        in.getShort();
        int frameType = in.get();
        in.getShort();
        byte[] pid = new byte[in.getShort()];
        in.get(pid);
        byte[] mac = null;
        if (frameType == 1) {
            mac = new byte[in.getShort()];
            in.get(mac);
        }
        byte[] ownPid = state.productId.getBytes(StandardCharsets.UTF_8);
        if (!Arrays.equals(pid, ownPid) || mac != null && !Arrays.equals(mac, state.mac)) return;
        int frameLength = 4 + ownPid.length + state.mac.length;
        ByteBuffer out = ByteBuffer.allocate(8 + 10 + 3 + frameLength)
                .put("xlink".getBytes(StandardCharsets.US_ASCII)).put((byte) 1).putShort((short) 0)
                .putShort((short) 2).putShort((short) (6 + 3 + frameLength))
                .putShort(id).put((byte) 6).put((byte) (state.isBound() ? 1 : 0)).putShort((short) 0)
                .put((byte) 1).putShort((short) frameLength)
                .putShort((short) ownPid.length).put(ownPid).putShort((short) state.mac.length).put(state.mac);
        unicast.send(new DatagramPacket(out.array(), out.capacity(), from));
        log("discovered by " + from);
    }
}
