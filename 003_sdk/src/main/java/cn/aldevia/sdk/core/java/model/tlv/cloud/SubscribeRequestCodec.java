/*
 * Reads and writes a subscribe request made of length-prefixed byte fields and fixed-size values,
 * in the order given on the class. Each variable array is sized from the 2-byte length just before
 * it, so decodeInto reads each length before its bytes and encodedLength adds each length field's
 * value. encode writes into that buffer in the same order, and arrays left null become zero bytes
 * so later fields keep their positions.
 */
package cn.aldevia.sdk.core.java.model.tlv.cloud;

import cn.aldevia.sdk.core.java.model.cloud.SubscribeRequestPacket;
import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * Layout after header: msgId(2), pidLen(2), pid, macLen(2), mac,
 * ticket(4), pairingId(2), pairingKeyLen(2), pairingKey.
 */
public class SubscribeRequestCodec {
    public static final SubscribeRequestPacket decode(byte[] in){
        SubscribeRequestPacket out = new SubscribeRequestPacket();
        decodeInto(in, out);
        return out;
    }

    public static final int decodeInto(byte[] in, SubscribeRequestPacket out){
        int offset = 0;
        ByteBuffer bb;
        offset += HeaderCodec.decodeInto(in, out);
        bb = ByteBuffer.wrap(in, offset, in.length - offset);
        try {
            out.msgId = bb.getShort();
            out.pidLen = bb.getShort();
            // pidLen is a signed short, so 32767 is the largest usable length. 0x8000 and above
            // reads negative, and checkLength stops decoding with msgId and pidLen already set.
            // For example, pidLen 3 reads 3 pid bytes.
            out.pid = new byte[checkLength(out.pidLen)];
            if(out.pid.length > 0){
                bb.get(out.pid);
            }
            out.macLen = bb.getShort();
            out.mac = new byte[checkLength(out.macLen)];
            if(out.mac.length > 0){
                bb.get(out.mac);
            }
            // ticket is always 4 bytes.
            out.ticket = new byte[4];
            if(out.ticket.length > 0){
                bb.get(out.ticket);
            }
            out.pairingId = bb.getShort();
            out.pairingKeyLen = bb.getShort();
            out.pairingKey = new byte[checkLength(out.pairingKeyLen)];
            if(out.pairingKey.length > 0){
                bb.get(out.pairingKey);
            }
        } catch (BufferUnderflowException e) {
        }
        // An underflow at any field leaves the earlier fields filled and the later ones untouched.
        // The return value is the array index after the last complete read.
        offset = bb.position();
        return offset;
    }

    /**
     * Negative lengths become BufferUnderflowException, so the catch in decodeInto stops parsing
     * instead of NegativeArraySizeException escaping.
     */
    private static int checkLength(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return length;
    }

    public static final byte[] encode(SubscribeRequestPacket in){
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(in));
        byte[] tmp;

        // header
        tmp = HeaderCodec.encode(in);
        if(tmp != null){
            bb.put(tmp);
        }

        // field
        bb.putShort(in.msgId);
        bb.putShort(in.pidLen);
        // A null or empty pid is written as pidLen zeros. A supplied pid must be exactly pidLen
        // long, and mac must match macLen the same way, because the buffer is sized from the
        // length fields.
        if(in.pid == null || in.pid.length == 0){
            bb.put(new byte[in.pidLen]);
        }else{
            bb.put(in.pid);
        }
        bb.putShort(in.macLen);
        if(in.mac == null || in.mac.length == 0){
            bb.put(new byte[in.macLen]);
        }else{
            bb.put(in.mac);
        }
        // encodedLength counts ticket as 4 bytes, so a supplied ticket must be 4 bytes long.
        if(in.ticket == null || in.ticket.length == 0){
            bb.put(new byte[4]);
        }else{
            bb.put(in.ticket);
        }
        bb.putShort(in.pairingId);
        bb.putShort(in.pairingKeyLen);
        // With pairingKey null, the pairingKeyLen bytes counted by encodedLength stay zero from
        // allocate.
        if(in.pairingKey != null){
            bb.put(in.pairingKey);
        }

        return bb.array();
    }

    /**
     * For example, pidLen 4, macLen 6 and pairingKeyLen 16 give header + 2 + 2 + 4 + 2 + 6 + 4 + 2
     * + 2 + 16 = header + 40.
     */
    public static final int encodedLength(SubscribeRequestPacket in) {
        int length = 0;
        // header
        length += HeaderCodec.encodedLength(in);

        // field
        length += 2; // msgId
        length += 2; // pidLen
        length += in.pidLen; // pid
        length += 2; // macLen
        length += in.macLen; // mac
        length += 4; // ticket
        length += 2; // pairingId
        length += 2; // pairingKeyLen
        length += in.pairingKeyLen; // pairingKey

        return length;
    }
}
