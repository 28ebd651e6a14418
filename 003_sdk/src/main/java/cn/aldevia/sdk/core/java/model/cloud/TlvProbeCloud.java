/*
 * Builds and reads a type-32 query packet carrying a message id, a flag byte, a one-byte count and
 * that many one-byte data-point indexes. The chained setters fill the fields: setDpIndexs keeps
 * count and indexs together, while setUnitTimeZone and setDpTemplate each pass one bit of flag to
 * ByteUtil.setBit. parse reads the same fixed order and uses the received count to size the index
 * read.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 云端查询数据点
 */

public class TlvProbeCloud extends TLVHeaderNewPacket {

    public short msgId;
    public byte flag;
    public byte count;
    public byte[] indexs;

    @Override
    protected short initPacketType() {
        return 32;
    }

    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 2;//msgId
        length += 1;//flag
        length += 1;//count
        length += ByteUtil.getBytesLength(indexs);
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId)
                .put(flag)
                .put(count);
        ByteUtil.putBytes(buffer, indexs);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        flag = buffer.get();
        count = buffer.get();
        // The count just read decides how many index bytes follow.
        indexs = ByteUtil.getBytes(buffer, count);
    }

    public TlvProbeCloud setUnitTimeZone(boolean unitTimeZone){
        flag = ByteUtil.setBit(flag, 6, unitTimeZone);
        return this;
    }

    public TlvProbeCloud setMsgId(short msgId) {
        this.msgId = msgId;
        return this;
    }

    public TlvProbeCloud setDpTemplate(boolean template) {
        // Bit 7 is given the negation of template, so the bit is stored inverted.
        this.flag = ByteUtil.setBit(this.flag, 7, !template);
        return this;
    }

    public TlvProbeCloud setDpIndexs(@Nullable int... dpIndexs) {
        // A null or empty varargs call gives count 0 and leaves indexs null.
        int indexsA = dpIndexs == null ? 0 : dpIndexs.length;
        count = ByteUtil.intSubLastByte(indexsA);
        if (indexsA > 0) {
            indexs = new byte[indexsA];
            for (int i = 0; i < indexsA; i++) {
                // Each int index is stored as the single byte intSubLastByte returns, one byte per
                // index as parse expects.
                indexs[i] = ByteUtil.intSubLastByte(dpIndexs[i]);
            }
        } else {
            indexs = null;
        }
        return this;
    }
}
