/*
 * A packet that adds a data array, whose length is counted on top of the base header and payload.
 */
package cn.aldevia.sdk.core.java.packet;

import cn.aldevia.sdk.common.ByteUtil;

public class DataPacket extends BasePacket {
    public byte[] data;

    @Override
    public int getPacketLength() {
        return super.getPacketLength() + ByteUtil.getBytesLength(data);
    }
}
