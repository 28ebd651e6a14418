/*
 * State packet of type 0x22 whose body is a two-byte state type, a two-byte payload length and the
 * payload bytes.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class DeviceStatePacket extends TLVHeaderNewPacket {
    public short stateType;
    public short payloadLen;
    public byte[] payload;

    @Override
    protected short initPacketType() {
        return 0x22;
    }

    @Override
    public int getPayloadLength() {
        // Two shorts plus payloadLen. The stored field is used, not the array size, so payloadLen
        // must equal the payload's length. For example, payloadLen 6 gives 10, or 14 with the
        // header.
        return 4 + payloadLen;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(stateType)
                .putShort(payloadLen);
        ByteUtil.putBytes(buffer, payload);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        stateType = buffer.getShort();
        payloadLen = buffer.getShort();
        // The inner payloadLen, not the outer packetLen, sets how many bytes are read.
        payload = ByteUtil.getBytes(buffer, payloadLen);
    }

    @Override
    public String toString() {
        // Builds a JSON-style string with the payload shown in hex.
        return "{" +
                "\"stateType\":" + stateType +
                ",\"payloadLen\":" + payloadLen +
                ",\"payload\":\"" + ByteUtil.bytesToHex(payload) + '"' +
                '}';
    }
}
