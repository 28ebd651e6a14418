// Plain stand-in of a device for tests and the example: what the device holds in memory.
package cn.aldevia.stub.device;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The device's identity, data points, pairings and tickets. A data point goes on the wire as
 * index:u8, flags:u16 (type index in the high 4 bits, value length in the low 12), value.
 */
final class DeviceState {
    static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Type names of the seed, in type-index order; bool shares index 0 with byte.
     */
    private static final List<String> TYPES = List.of("byte", "short", "ushort", "int", "uint", "long", "ulong",
            "float", "double", "string", "bytes");
    private static final int MAX_PAIRINGS = 16;

    /**
     * A data point's type index and value bytes.
     */
    record Point(int type, byte[] value) {
    }

    final String productId;
    final byte[] mac;
    /**
     * Pin a pairing must prove (as AES(MD5(pin)) of its timestamp), null for none.
     */
    final String pin;
    private final Map<Integer, Point> points = new TreeMap<>();
    private final Map<Integer, byte[]> pairings = new TreeMap<>();
    private final Set<String> issuedTickets = new HashSet<>();

    DeviceState(String productId, byte[] mac, String pin) {
        this.productId = productId;
        this.mac = mac;
        this.pin = pin;
    }

    /**
     * Sets a data point from the seed's form "type:value" (bytes as hex, bool as true/false).
     */
    synchronized void seedPoint(int index, String spec) {
        int colon = spec.indexOf(':');
        String type = spec.substring(0, colon).trim().toLowerCase();
        String text = spec.substring(colon + 1);
        byte[] value;
        switch (type) {
            case "bool": value = new byte[]{(byte) (Boolean.parseBoolean(text.trim()) ? 1 : 0)}; type = "byte"; break;
            case "byte": value = new byte[]{(byte) Integer.parseInt(text.trim())}; break;
            case "short": case "ushort": value = ByteBuffer.allocate(2).putShort((short) Integer.parseInt(text.trim())).array(); break;
            case "int": case "uint": value = ByteBuffer.allocate(4).putInt((int) Long.parseLong(text.trim())).array(); break;
            case "long": case "ulong": value = ByteBuffer.allocate(8).putLong(Long.parseLong(text.trim())).array(); break;
            case "float": value = ByteBuffer.allocate(4).putFloat(Float.parseFloat(text.trim())).array(); break;
            case "double": value = ByteBuffer.allocate(8).putDouble(Double.parseDouble(text.trim())).array(); break;
            case "string": value = text.getBytes(StandardCharsets.UTF_8); break;
            case "bytes": value = hex(text.trim()); break;
            default: throw new IllegalArgumentException("unknown data point type " + type);
        }
        points.put(index, new Point(TYPES.indexOf(type), value));
    }

    /**
     * The data points of these indexes (all when empty) in wire form; unknown indexes are skipped.
     */
    synchronized byte[] encodePoints(Collection<Integer> indexes) {
        ByteBuffer out = ByteBuffer.allocate(4096);
        for (Map.Entry<Integer, Point> e : points.entrySet()) {
            if (!indexes.isEmpty() && !indexes.contains(e.getKey())) continue;
            Point p = e.getValue();
            out.put((byte) (int) e.getKey()).putShort((short) (p.type << 12 | p.value.length)).put(p.value);
        }
        byte[] bytes = new byte[out.position()];
        out.flip().get(bytes);
        return bytes;
    }

    /**
     * Applies data points in wire form: all of them, or none when one has an unknown index (status
     * 1) or another type than the device's (status 4). Gives the status and fills changed.
     */
    synchronized int applyPoints(byte[] wire, List<Integer> changed) {
        Map<Integer, Point> update = new TreeMap<>();
        ByteBuffer in = ByteBuffer.wrap(wire);
        while (in.remaining() >= 3) {
            int index = in.get() & 0xFF;
            int flags = in.getShort() & 0xFFFF;
            if ((flags & 0x0FFF) > in.remaining()) return 1;
            byte[] value = new byte[flags & 0x0FFF];
            in.get(value);
            Point old = points.get(index);
            if (old == null) return 1;
            if (old.type != flags >>> 12) return 4;
            update.put(index, new Point(old.type, value));
        }
        points.putAll(update);
        changed.addAll(update.keySet());
        return 0;
    }

    synchronized boolean isBound() {
        return !pairings.isEmpty();
    }

    synchronized byte[] pairingKey(int pairingId) {
        return pairings.get(pairingId);
    }

    synchronized void addPairing(int pairingId, byte[] signature) {
        pairings.put(pairingId, signature);
    }

    /**
     * Makes a new pairing (next free id, a random 16-byte signature); null at the limit.
     */
    synchronized Map.Entry<Integer, byte[]> newPairing() {
        if (pairings.size() >= MAX_PAIRINGS) return null;
        int id = pairings.isEmpty() ? 1 : ((TreeMap<Integer, byte[]>) pairings).lastKey() + 1;
        byte[] signature = new byte[16];
        RANDOM.nextBytes(signature);
        pairings.put(id, signature);
        return Map.entry(id, signature);
    }

    synchronized byte[] issueTicket() {
        byte[] ticket = new byte[4];
        do {
            RANDOM.nextBytes(ticket);
        } while (ByteBuffer.wrap(ticket).getInt() == 0);
        issuedTickets.add(hex(ticket));
        return ticket;
    }

    /**
     * A ticket this device issued is good once. The stand-in has no link to the cloud, so any
     * other 4-byte ticket that is not all zero is taken as one the cloud issued.
     */
    synchronized boolean acceptTicket(byte[] ticket) {
        if (issuedTickets.remove(hex(ticket))) return true;
        return ticket != null && ticket.length == 4 && ByteBuffer.wrap(ticket).getInt() != 0;
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        if (bytes != null) for (byte b : bytes) text.append(String.format("%02X", b));
        return text.toString();
    }
}
