/*
 * Header made of a magic tag, a version byte, a two-byte option length and the option bytes,
 * placed ahead of a subclass payload. Tag and version default to protocol constants. The option
 * length is written as stored, so setOptionContent is what keeps it matched to the content.
 */
package cn.aldevia.sdk.core.java.model;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public abstract class XLinkHeaderPacket implements PacketAction, ParseAction {
    public byte[] xlinkTag = ProtocolConstant.XLINK_MAGIC;
    public byte version = (byte) ProtocolConstant.getCurrentXlinkHeaderProtocolVersion();
    public short optionLen;
    public byte[] optionContent;

    @Override
    public int getPacketLength() {
        // Tag bytes plus 1 version byte plus 2 option-length bytes plus options plus payload; for
        // example, a 5-byte tag, 3 option bytes and 10 payload bytes give 21.
        return ByteUtil.getBytesLength(xlinkTag) + 1 + 2 + ByteUtil.getBytesLength(optionContent) + getPayloadLength();
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        ByteUtil.putBytes(buffer, xlinkTag);
        buffer.put(version)
                .putShort(optionLen);
        ByteUtil.putBytes(buffer, optionContent);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        // The tag is read as a fixed 5 bytes.
        xlinkTag = ByteUtil.getBytes(buffer, 5);
        version = buffer.get();
        optionLen = buffer.getShort();
        // optionLen limits the option read, so the payload starts right after it.
        optionContent = ByteUtil.getBytes(buffer, optionLen);
    }

    public XLinkHeaderPacket setOptionContent(byte[] val) {
        this.optionContent = val;
        optionLen = ByteUtil.getBytesLengthForShort(val);
        return this;
    }
}
