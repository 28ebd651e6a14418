package cn.aldevia.sdk.core.java.local.packet;

import java.nio.ByteBuffer;

public class KeyPacketEncoder {
    public static final byte[] encode(KeyPacket packet) {
        // Multi-byte fields are big-endian. A null or empty array writes its length in zero bytes,
        // so the output always matches sizeOf.
        ByteBuffer buffer = ByteBuffer.allocate(sizeOf(packet));
        { //data
            buffer.putInt(packet.sessionId);
            buffer.putShort(packet.keyLength);
            if(packet.key == null || packet.key.length == 0){
                buffer.put(new byte[packet.keyLength]);
            }else{
                buffer.put(packet.key);
            }
            buffer.put(packet.type);
            buffer.putShort(packet.ivLength);

            if(packet.iv == null || packet.iv.length == 0){
                buffer.put(new byte[packet.ivLength]);
            }else{
                buffer.put(packet.iv);
            }
        }

        return buffer.array();
    }

    public static final int sizeOf(KeyPacket packet) {
        int size = 0;
        //data
        size += 6 +  packet.keyLength + 1 + 2 + packet.ivLength;
        return size;
    }
}
