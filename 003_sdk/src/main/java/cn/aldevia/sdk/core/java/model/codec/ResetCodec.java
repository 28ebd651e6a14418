/*
 * Handles a ResetPacket that consists of the header alone: decoding returns the offset where the
 * header ends, and encoding produces only the header bytes.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.ResetPacket;

import java.nio.ByteBuffer;

public class ResetCodec {

    public static final ResetPacket decode(byte[] bytes) {
        ResetPacket bean = new ResetPacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, ResetPacket bean) {
        int position = 0;
        position = HeaderCodec.decodeInto(bytes, bean);
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        // No bytes are read after wrapping, so the result is the header's end offset as returned
        // by HeaderCodec.
        return buffer.position();
    }

    public static final byte[] encode(ResetPacket bean) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(bean));
        byte[] headerData = HeaderCodec.encode(bean);
        if (headerData != null) {
            buffer.put(headerData);
        }
        // array() returns the whole backing array; if HeaderCodec.encode returned null, the result
        // is encodedLength zero bytes.
        return buffer.array();
    }

    public static final int encodedSize(ResetPacket bean) {
        int size = 0;
        size += HeaderCodec.encodedLength(bean);
        return size;
    }

}
