/*
 * Describes a probe request TLV packet, type 102. It holds a timestamp, a message id, a flag byte
 * and a counted list of one-byte datapoint indexes. Builders set the flag and the indexes. parse
 * reads back exactly count index bytes, so count and indexs must stay consistent.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 探测
 */
public class TlvProbe extends TLVHeaderNewPacket {

    public int timestamp;
    public short msgId;
    public byte flag;
    public byte count;
    public byte[] indexs;

    @Override
    protected short initPacketType() {
        return 102;
    }

    @Override
    public int getPayloadLength() {
        // The 8 fixed bytes are timestamp (4), msgId (2), flag (1) and count (1), and the index
        // bytes follow them.
        int superLen = 8;
        superLen += ByteUtil.getBytesLength(indexs);
        return superLen;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putInt(timestamp).putShort(msgId).put(flag).put(count);
        ByteUtil.putBytes(buffer, indexs);
    }

    @Override
    public void parse(@NotNull ByteBuffer packet) {
        super.parse(packet);
        timestamp = packet.getInt();
        msgId = packet.getShort();
        flag = packet.get();
        count = packet.get();
        // The count byte read just above decides how many index bytes are consumed.
        indexs = ByteUtil.getBytes(packet, count);
    }

    public TlvProbe setTimeStamp(int timeStamp) {
        this.timestamp = timeStamp;
        return this;
    }

    public TlvProbe setMsgId(short msgId) {
        this.msgId = msgId;
        return this;
    }

    /**
     * Bit 7 of flag receives the inverse of isDpTemplate, and the other flag bits are passed
     * through ByteUtil.setBit unchanged.
     */
    public TlvProbe setDpTemplate(boolean isDpTemplate) {
        this.flag = ByteUtil.setBit(flag, 7, !isDpTemplate);
        return this;
    }

    /**
     * Each int index is narrowed with ByteUtil.intSubLastByte, and so is the array length stored
     * in count. For example, indexes 1, 5, 9 give a count of 3 and three index bytes. A null or
     * empty argument sets count to 0 and indexs to null.
     */
    public TlvProbe setDpIndexs(@Nullable int ...indexs) {
        int indexsSize = indexs != null ? indexs.length : 0;
        this.count = ByteUtil.intSubLastByte(indexsSize);
        if (indexsSize > 0) {
            this.indexs = new byte[indexsSize];
            for (int i = 0; i < this.indexs.length; i++) {
                this.indexs[i] = ByteUtil.intSubLastByte(indexs[i]);
            }
        } else {
            this.indexs = null;
        }
        return this;
    }
}
