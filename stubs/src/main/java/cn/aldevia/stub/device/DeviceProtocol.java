// Plain stand-in of a device for tests and the example: its answers on the local MQTT-SN topics.
package cn.aldevia.stub.device;

import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The device side of the local protocol. Every packet is type:u16, length:u16 (of the body),
 * body, big-endian. Client topics have fixed ids; the session's topics are the ids initTopicId +
 * key - 1 from the session handshake (keys: 2 sync, 3 set, 4 get, 5 ticket, 7 set result, 8 get
 * result, 9 ticket result, 10 probe, 11 probe result). Key exchange: p (4-byte int), g (1 byte)
 * and the app's public value come in; the device takes a secret x in 1..1000 and answers g^x mod
 * p, and the shared key is appPub^x mod p, each a 4-byte int. AES/CBC/PKCS5Padding with the MD5
 * of a secret as key and a fixed IV: pairing with the handshake key and get/set/probe/ticket with
 * the session key when the device reports encrypt type 1, the session handshake with the pairing
 * signature and the sync push with the session key always.
 */
final class DeviceProtocol implements MqttSnClient.Handler {
    static final int INFO_GET = 64534, INFO_RESULT = 64533, PAIRING_HANDSHAKE = 64532,
            PAIRING_HANDSHAKE_RESULT = 64531, PAIRING = 64530, PAIRING_RESULT = 64529, DISCONNECT = 64528,
            SESSION_HANDSHAKE = 64527, SESSION_HANDSHAKE_RESULT = 64526;
    private static final byte PROTOCOL_VERSION = 6;
    private static final byte[] IV = {0x41, 0x73, (byte) 0xF9, (byte) 0x89, (byte) 0xC2, 0x2E, (byte) 0xE6, 0x31,
            0x1F, 0x4F, (byte) 0xC4, 0x55, 0x44, 0x7D, 0x77, (byte) 0xB6};

    private final DeviceState state;
    private final int encryptType;
    private MqttSnClient client;
    private byte[] handshakeKey;
    private byte[] sessionKey;
    private int initTopicId;
    private int topicsSize;

    DeviceProtocol(DeviceState state, int encryptType) {
        this.state = state;
        this.encryptType = encryptType;
    }

    void setClient(MqttSnClient client) {
        this.client = client;
    }

    @Override
    public synchronized void onConnected() {
        handshakeKey = null;
        sessionKey = null;
        initTopicId = 0;
    }

    @Override
    public synchronized void onLost() {
        sessionKey = null;
        initTopicId = 0;
    }

    @Override
    public synchronized void onPublish(int topicId, byte[] payload) {
        try {
            switch (topicId) {
                case INFO_GET: info(payload); break;
                case PAIRING_HANDSHAKE: pairingHandshake(payload); break;
                case PAIRING: pairing(payload); break;
                case SESSION_HANDSHAKE: sessionHandshake(payload); break;
                case DISCONNECT:
                    DeviceStandIn.log("app asks to disconnect, reason " + (payload.length > 4 ? payload[4] : -1));
                    client.disconnect();
                    onLost();
                    break;
                default: sessionRequest(topicId - initTopicId + 1, payload);
            }
        } catch (BufferUnderflowException | GeneralSecurityException | IllegalArgumentException e) {
            DeviceStandIn.log("bad request on topic id " + topicId + ": " + e);
        }
    }

    /**
     * info/get: msgId:u16 [version:u8] -> msgId, bound:u8, version:u8, macLen:u8, mac, pidLen:u8,
     * pid, frames (type:u8, len:u16, value) dhType 0, max key exchange length 4, encrypt type,
     * subscription flag 0.
     */
    private void info(byte[] payload) {
        ByteBuffer in = body(payload);
        short msgId = in.getShort();
        byte[] pid = state.productId.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(6 + state.mac.length + pid.length + 4 * 3 + 5)
                .putShort(msgId).put((byte) (state.isBound() ? 1 : 0)).put(PROTOCOL_VERSION)
                .put((byte) state.mac.length).put(state.mac).put((byte) pid.length).put(pid)
                .put((byte) 1).putShort((short) 1).put((byte) 0)
                .put((byte) 2).putShort((short) 2).putShort((short) 4)
                .put((byte) 3).putShort((short) 1).put((byte) encryptType)
                .put((byte) 4).putShort((short) 1).put((byte) 0);
        client.publish(INFO_RESULT, packet(0x0002, out));
    }

    /**
     * pairing/handshake (plain): msgId:u16, ts:u32, pLen:u16, p, g:u8, pubLen:u16, pub, option:u8,
     * [bit 0: ticketLen:u8, ticket], [bit 1: pinLen:u16, AES(MD5(pin)) of ts] -> msgId, status
     * (0 ok, 1 bad DH params, 2 ticket, 3 bad public key, 4 pin), [handshake id:8,
     * pubLen:u16, pub]. A device with a pin wants the pin or a good ticket.
     */
    private void pairingHandshake(byte[] payload) throws GeneralSecurityException {
        ByteBuffer in = body(payload);
        short msgId = in.getShort();
        int ts = in.getInt();
        byte[] p = field(in, in.getShort());
        byte g = in.get();
        byte[] appPub = field(in, in.getShort());
        int option = in.get();
        byte[] ticket = (option & 1) != 0 ? field(in, in.get()) : null;
        byte[] pin = (option & 2) != 0 ? field(in, in.getShort()) : null;
        int status = 0;
        if (ticket != null && !state.acceptTicket(ticket)) {
            status = 2;
        } else if (ticket == null && pin != null && state.pin != null && !pinMatches(pin, ts)) {
            status = 4;
        } else if (ticket == null && state.pin != null && pin == null) {
            status = 4;
        }
        byte[][] exchange = status == 0 ? exchange(p, g, appPub) : null;
        if (status == 0 && exchange[0] == null) status = exchange[1] == null ? 1 : 3;
        ByteBuffer out = ByteBuffer.allocate(status == 0 ? 17 : 3).putShort(msgId).put((byte) status);
        if (status == 0) {
            byte[] id = new byte[8];
            DeviceState.RANDOM.nextBytes(id);
            handshakeKey = exchange[1];
            out.put(id).putShort((short) exchange[0].length).put(exchange[0]);
            DeviceStandIn.log("pairing handshake " + DeviceState.hex(id).toLowerCase());
        } else {
            DeviceStandIn.log("pairing handshake refused, status " + status);
        }
        client.publish(PAIRING_HANDSHAKE_RESULT, packet(0x0004, out));
    }

    private boolean pinMatches(byte[] encrypted, int ts) {
        try {
            byte[] plain = aes(Cipher.DECRYPT_MODE, encrypted, state.pin.getBytes(StandardCharsets.UTF_8));
            return plain.length == 4 && ByteBuffer.wrap(plain).getInt() == ts;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * {pairing id}/pairing: msgId:u16 -> msgId, status (0 ok, 1 pairing limit), [type:u8 0,
     * lenA:u16 0, pairingId:u16, sigLen:u16, signature]; the new pairing's signature is what a
     * session handshake is later encrypted with.
     */
    private void pairing(byte[] payload) throws GeneralSecurityException {
        if (handshakeKey == null) return;
        ByteBuffer in = body(encryptType == 1 ? aes(Cipher.DECRYPT_MODE, payload, handshakeKey) : payload);
        short msgId = in.getShort();
        Map.Entry<Integer, byte[]> pairing = state.newPairing();
        ByteBuffer out = ByteBuffer.allocate(pairing == null ? 3 : 10 + pairing.getValue().length).putShort(msgId);
        if (pairing == null) {
            out.put((byte) 1);
        } else {
            out.put((byte) 0).put((byte) 0).putShort((short) 0).putShort(pairing.getKey().shortValue())
                    .putShort((short) pairing.getValue().length).put(pairing.getValue());
            DeviceStandIn.log("paired, pairing id " + pairing.getKey());
        }
        byte[] result = packet(0x0006, out);
        client.publish(PAIRING_RESULT, encryptType == 1 ? aes(Cipher.ENCRYPT_MODE, result, handshakeKey) : result);
        handshakeKey = null;
    }

    /**
     * session/handshake: msgId:u16, pairingId:u16, ts:u32, authLen:u16, auth = AES(MD5(signature))
     * of (ts:u32, pLen:u16, p, g:u8, pubLen:u16, pub), topic range frame (type 1, len:u16 4,
     * initTopicId:u16, size:u16) -> all under AES(MD5(signature)): msgId, status (0 ok, 1
     * unknown pairing, 2 auth, 3 bad DH params, 4 bad public key), [session id:8, 0:u8,
     * pubLen:u16, pub]. Without the pairing there is no key, and the refusal goes out plain.
     */
    private void sessionHandshake(byte[] payload) throws GeneralSecurityException {
        ByteBuffer in = body(payload);
        short msgId = in.getShort();
        int pairingId = in.getShort() & 0xFFFF;
        int ts = in.getInt();
        byte[] auth = field(in, in.getShort());
        int rangeInit = 0;
        int rangeSize = 0;
        if (in.remaining() >= 7 && in.get() == 1 && in.getShort() == 4) {
            rangeInit = in.getShort() & 0xFFFF;
            rangeSize = in.getShort() & 0xFFFF;
        }
        byte[] signature = state.pairingKey(pairingId);
        int status = signature == null ? 1 : 0;
        byte[][] exchange = null;
        if (status == 0) {
            try {
                ByteBuffer a = ByteBuffer.wrap(aes(Cipher.DECRYPT_MODE, auth, signature));
                status = a.getInt() != ts ? 2 : 0;
                if (status == 0) {
                    byte[] p = field(a, a.getShort());
                    byte g = a.get();
                    exchange = exchange(p, g, field(a, a.getShort()));
                    if (exchange[0] == null) status = exchange[1] == null ? 3 : 4;
                }
            } catch (GeneralSecurityException | BufferUnderflowException e) {
                status = 2;
            }
        }
        ByteBuffer out = ByteBuffer.allocate(status == 0 ? 18 : 3).putShort(msgId).put((byte) status);
        if (status == 0) {
            byte[] sessionId = new byte[8];
            DeviceState.RANDOM.nextBytes(sessionId);
            sessionKey = exchange[1];
            initTopicId = rangeInit;
            topicsSize = rangeSize;
            out.put(sessionId).put((byte) 0).putShort((short) exchange[0].length).put(exchange[0]);
            DeviceStandIn.log("session " + DeviceState.hex(sessionId).toLowerCase() + " open, pairing " + pairingId
                    + ", topic ids " + initTopicId + ".." + (initTopicId + topicsSize - 1));
        } else {
            DeviceStandIn.log("session handshake refused, status " + status);
        }
        byte[] result = packet(0x0009, out);
        client.publish(SESSION_HANDSHAKE_RESULT, signature == null ? result : aes(Cipher.ENCRYPT_MODE, result, signature));
    }

    /**
     * Requests on the session's topics, by key (request -> result): set 3 -> 7, get 4 -> 8,
     * ticket 5 -> 9, probe 10 -> 11. Each comes as ts:u32, msgId:u16, flags:u8, then set: [bit 7:
     * nameLen:u16, name], data points; ticket: nothing more (flags is its type); probe: count:u8,
     * indexes (none: all). Get/set/probe answer ts, msgId, status:u8 (set: 1 unknown index, 4
     * wrong type), get and probe then flags 0x40 and data points; the ticket answers msgId,
     * status 0, len:u8, a new 4-byte ticket.
     */
    private void sessionRequest(int key, byte[] payload) throws GeneralSecurityException {
        if (sessionKey == null || initTopicId <= 0 || key < 1 || key > topicsSize) return;
        ByteBuffer in = body(encryptType == 1 ? aes(Cipher.DECRYPT_MODE, payload, sessionKey) : payload);
        int ts = in.getInt();
        short msgId = in.getShort();
        int flags = in.get();
        byte[] result;
        int resultKey = key == 10 ? 11 : key + 4;
        List<Integer> changed = new ArrayList<>();
        switch (key) {
            case 3: { // set: [bit 7: nameLen:u16, name], data points
                if ((flags & 0x80) != 0) field(in, in.getShort());
                byte[] points = field(in, in.remaining());
                int status = state.applyPoints(points, changed);
                result = packet(0x000D, ByteBuffer.allocate(7).putInt(ts).putShort(msgId).put((byte) status));
                DeviceStandIn.log("set data points " + changed + ", status " + status);
                break;
            }
            case 4: // get: flags
                result = points(0x000F, ts, msgId, List.of());
                break;
            case 5: { // ticket: type
                byte[] ticket = state.issueTicket();
                result = packet(0x0011, ByteBuffer.allocate(4 + ticket.length).putShort(msgId).put((byte) 0)
                        .put((byte) ticket.length).put(ticket));
                break;
            }
            case 10: { // probe: flag, count:u8, indexes
                int count = in.get() & 0xFF;
                List<Integer> indexes = new ArrayList<>();
                for (int i = 0; i < count && in.hasRemaining(); i++) indexes.add(in.get() & 0xFF);
                result = points(0x0067, ts, msgId, indexes);
                break;
            }
            default:
                return;
        }
        client.publish(initTopicId + resultKey - 1, encryptType == 1 ? aes(Cipher.ENCRYPT_MODE, result, sessionKey) : result);
        if (!changed.isEmpty()) sync(changed);
    }

    private byte[] points(int type, int ts, short msgId, List<Integer> indexes) {
        byte[] points = state.encodePoints(indexes);
        return packet(type, ByteBuffer.allocate(8 + points.length).putInt(ts).putShort(msgId).put((byte) 0)
                .put((byte) 0x40).put(points));
    }

    /**
     * datapoint/sync (key 2), always under AES(MD5(session key)): ts:u32, flags 0x40, data points.
     */
    private void sync(List<Integer> indexes) throws GeneralSecurityException {
        byte[] points = state.encodePoints(indexes);
        byte[] sync = packet(0x000B, ByteBuffer.allocate(5 + points.length)
                .putInt((int) System.currentTimeMillis()).put((byte) 0x40).put(points));
        client.publish(initTopicId + 1, aes(Cipher.ENCRYPT_MODE, sync, sessionKey));
    }

    /**
     * The device's half of the key exchange: {its public value, the shared key}; {null, null} for
     * bad parameters, {null, key} for a bad public value.
     */
    private static byte[][] exchange(byte[] p, byte g, byte[] appPub) {
        BigInteger prime = p.length == 0 ? BigInteger.ZERO : new BigInteger(p);
        if (prime.signum() <= 0) return new byte[2][];
        if (appPub.length == 0) return new byte[][]{null, new byte[0]};
        BigInteger secret = BigInteger.valueOf(DeviceState.RANDOM.nextInt(1000) + 1);
        int pub = BigInteger.valueOf(g).modPow(secret, prime).intValue();
        int shared = new BigInteger(appPub).modPow(secret, prime).intValue();
        return new byte[][]{ByteBuffer.allocate(4).putInt(pub).array(), ByteBuffer.allocate(4).putInt(shared).array()};
    }

    static byte[] aes(int mode, byte[] data, byte[] secret) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] key = MessageDigest.getInstance("MD5").digest(secret);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(data);
    }

    /**
     * The body after the 4-byte header, up to the header's length.
     */
    private static ByteBuffer body(byte[] payload) {
        ByteBuffer in = ByteBuffer.wrap(payload);
        in.getShort();
        int length = in.getShort() & 0xFFFF;
        return in.limit(Math.min(payload.length, 4 + length)).slice();
    }

    private static byte[] field(ByteBuffer in, int length) {
        if (length < 0 || length > in.remaining()) throw new BufferUnderflowException();
        byte[] bytes = new byte[length];
        in.get(bytes);
        return bytes;
    }

    private static byte[] packet(int type, ByteBuffer body) {
        byte[] data = body.array();
        return ByteBuffer.allocate(4 + data.length).putShort((short) type).putShort((short) data.length).put(data).array();
    }
}
