/*
 * Serializes a KeyPacket, which has no Header, into a big-endian byte array whose size comes from
 * sizeOf.
 */
package cn.aldevia.sdk.core.java.local.packet;

import java.nio.ByteBuffer;

public class KeyPacketEncoder {
    public static final byte[] encode(KeyPacket packet) {
        ByteBuffer buffer = ByteBuffer.allocate(sizeOf(packet));
        { //data
            buffer.putInt(packet.sessionId);
            buffer.putShort(packet.dhPLength);
            // A null or empty dhP still gets dhPLength zero bytes, so the written size matches
            // sizeOf; a builder-made packet has length 0 here, so nothing is written.
            if(packet.dhP == null || packet.dhP.length == 0){
                buffer.put(new byte[packet.dhPLength]);
            }else{
                buffer.put(packet.dhP);
            }
            buffer.put(packet.dhG);
            buffer.putShort(packet.publicKeyLength);

            if(packet.publicKey == null || packet.publicKey.length == 0){
                buffer.put(new byte[packet.publicKeyLength]);
            }else{
                buffer.put(packet.publicKey);
            }
        }

        return buffer.array();
    }

    public static final int sizeOf(KeyPacket packet) {
        int size = 0;
        //data
        size += 6 +  packet.dhPLength + 1 + 2 + packet.publicKeyLength;
        return size;
    }
}
