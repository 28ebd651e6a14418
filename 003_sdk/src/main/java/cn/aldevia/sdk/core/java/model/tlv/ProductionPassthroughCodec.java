/*
 * Encodes and decodes a passthrough frame: the 4-byte header, then msgType (2) and payloadLen (2),
 * then the payload. Decoding sizes the payload from packetLen; payloadLen is only stored. encode
 * writes payloadLen as given.
 */
package cn.aldevia.sdk.core.java.model.tlv;

import cn.aldevia.sdk.core.java.model.factory.ProductionPassthrough;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class ProductionPassthroughCodec {

    public static final ProductionPassthrough decode(byte[] bytes) {
        ProductionPassthrough msg = new ProductionPassthrough();
        decodeInto(bytes, msg);
        return msg;
    }

    public static final int decodeInto(byte[] bytes, ProductionPassthrough msg) {
        int pos = 0;
        pos = HeaderCodec.decodeInto(bytes, msg);

        ByteBuffer bb = ByteBuffer.wrap(bytes, pos, bytes.length - pos);
        try {
            msg.msgType = bb.getShort();
            msg.payloadLen = bb.getShort();
            // This is packetLen minus the 4 bytes of msgType and payloadLen, so packetLen 10 gives
            // a 6-byte payload. A packetLen under 4 stops decoding with payload unset.
            int payloadSize = msg.packetLen - 4;
            if (payloadSize < 0) {
                throw new BufferUnderflowException();
            }
            msg.payload = new byte[payloadSize];
            if (msg.payload.length > 0) {
                bb.get(msg.payload);
            }
        } catch (BufferUnderflowException e) {
            // ignore
        }

        return bb.position();
    }

    public static final byte[] encode(ProductionPassthrough msg) {
        ByteBuffer bb = ByteBuffer.allocate(encodedLength(msg));
        byte[] headerBytes = HeaderCodec.encode(msg);
        if (headerBytes != null) {
            bb.put(headerBytes);
        }
        bb.putShort(msg.msgType);
        bb.putShort(msg.payloadLen);
        if (msg.payload != null && msg.payload.length != 0) {
            bb.put(msg.payload);
        } else {
            // Null or empty payload becomes packetLen - 4 zero bytes.
            bb.put(new byte[msg.packetLen - 4]);
        }
        return bb.array();
    }

    public static final int encodedLength(ProductionPassthrough msg) {
        int _length = 0;

        _length += 4;
        // The total is the header plus packetLen, for example 4 + 6 + 4 = 14.
        _length += msg.packetLen - 4;
        _length += HeaderCodec.encodedLength(msg);
        return _length;
    }

}
