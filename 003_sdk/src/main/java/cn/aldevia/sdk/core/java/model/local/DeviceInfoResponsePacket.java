/*
 * Serializes and parses the type-2 device information reply: message id, bound state, protocol
 * version, mac and pid each with a one-byte length, then nested TLV frames. packet writes the four
 * frame fields in a fixed order and leaves null elements to ModelActionManager. parse instead
 * reads a type byte through ByteUtil.getByteWithResetIfBufferExist before each frame and fills the
 * matching field, so frames may arrive in any order.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.ModelActionManager;
import cn.aldevia.sdk.core.java.model.TLVFrameNewPacket;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * Tlv body payload是frame，需要自己读取的建议把frame读出来，类似我这样parse
 */
public class DeviceInfoResponsePacket extends TLVHeaderNewPacket {
    public short msgId;
    public byte bound;
    public byte protocolVersion;
    /**
     * One-byte length, unlike the two-byte prefixes in the cloud packets; it is written as stored
     * and must match mac.
     */
    public byte macLen;
    public byte[] mac;
    /**
     * One-byte length written as stored; it must match pid.
     */
    public byte pidLen;
    public byte[] pid;

    //frame
    public TLVFrameNewPacket keyExchangeMethod;
    public TLVFrameNewPacket keyExchangeMaxPParamLength;
    public TLVFrameNewPacket encryptionMethod;
    public TLVFrameNewPacket supportFlags;

    @Override
    protected short initPacketType() {
        return 2;
    }

    @Override
    public int getPayloadLength() {
        int length = 0;
        length += 2;//msgId
        length += 1;//bound
        length += 1;//protocolVersion
        length += 1;//macLen
        length += macLen;
        length += 1;//pidLen
        length += pidLen;
        length += ModelActionManager.getPacketListLength(
                keyExchangeMethod, keyExchangeMaxPParamLength,
                encryptionMethod, supportFlags);//element may be null
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId)
                .put(bound)
                .put(protocolVersion)
                .put(macLen);
        ByteUtil.putBytes(buffer, mac);
        buffer.put(pidLen);
        ByteUtil.putBytes(buffer, pid);
        // The fixed write order does not matter to parse, which dispatches on each frame's type
        // byte.
        ModelActionManager.packetModel2Buffer(buffer, keyExchangeMethod);
        ModelActionManager.packetModel2Buffer(buffer, keyExchangeMaxPParamLength);
        ModelActionManager.packetModel2Buffer(buffer, encryptionMethod);
        ModelActionManager.packetModel2Buffer(buffer, supportFlags);
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        bound = buffer.get();
        protocolVersion = buffer.get();
        macLen = buffer.get();
        mac = ByteUtil.getBytes(buffer, macLen);
        pidLen = buffer.get();
        pid = ByteUtil.getBytes(buffer, pidLen);

        // A type of 0 ends the frame list.
        byte type = ByteUtil.getByteWithResetIfBufferExist(buffer);
        int loop = 0;
        // Stops at a zero type or after 6 frames, whichever comes first, so any frames past the
        // sixth are left in the buffer.
        while (loop < 6 && type != 0) {
            // Types 1, 2, 3 and 6 fill the matching fields; any other type is read and skipped. A
            // repeated type overwrites the earlier frame.
            switch (type) {
                case 1: {
                    keyExchangeMethod = ModelActionManager.parseBuffer(TLVFrameNewPacket.class, buffer);
                }
                break;

                case 2: {
                    keyExchangeMaxPParamLength = ModelActionManager.parseBuffer(TLVFrameNewPacket.class, buffer);
                }
                break;

                case 3: {
                    encryptionMethod = ModelActionManager.parseBuffer(TLVFrameNewPacket.class, buffer);
                }
                break;

                case 6: {
                    supportFlags = ModelActionManager.parseBuffer(TLVFrameNewPacket.class, buffer);
                }
                break;

                default: {
                    ModelActionManager.parseBuffer(TLVFrameNewPacket.class, buffer);
                }
                break;

            }
            // The next type is fetched the same way for the loop test.
            type = ByteUtil.getByteWithResetIfBufferExist(buffer);
            loop++;
        }

    }

}
