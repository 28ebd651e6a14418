/*
 * Serializes protocol model objects into byte arrays. packet() dispatches on the model's runtime
 * type to one of four packetTlv methods. Each of those allocates a ByteBuffer, writes a TLV header
 * and then its fields in a fixed order, and returns ByteUtil.EMPTY_BYTES if packing fails instead
 * of throwing. The public frame and header helpers write into a buffer the caller supplies and let
 * buffer exceptions propagate. Header helpers overwrite the model's length field before writing
 * it, and multi-byte values use ByteBuffer's default big-endian order.
 */
package cn.aldevia.sdk.core.java;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.frame.DeviceDiscoverFrame;
import cn.aldevia.sdk.core.java.frame.DeviceNotifyFrame;
import cn.aldevia.sdk.core.java.frame.Frame;
import cn.aldevia.sdk.core.java.packet.BasePacket;
import cn.aldevia.sdk.core.java.packet.PlainPacket;
import cn.aldevia.sdk.core.java.packet.tlv.TlvCommand;
import cn.aldevia.sdk.core.java.packet.tlv.TlvDeviceInfo;
import cn.aldevia.sdk.core.java.packet.tlv.TlvDeviceNotify;
import cn.aldevia.sdk.core.java.packet.tlv.TlvEncryptedSubCode;
import cn.aldevia.sdk.core.java.packet.tlv.TlvHeader;
import cn.aldevia.sdk.core.java.packet.tlv.TlvRequest;
import cn.aldevia.sdk.core.java.packet.tlv.TlvSubCodeMessage;
import cn.aldevia.sdk.core.java.packet.tlv.TlvSubKeyPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum PacketManager {
    /**
     * The single enum constant is created once by the JVM, giving a singleton without explicit
     * locking.
     */
    INSTANCE;
    public static PacketManager getInstance() {
        return INSTANCE;
    }

    /**
     * The checks run in order, so a model that is an instance of several listed classes takes the
     * first branch. A model of any other type gets ByteUtil.EMPTY_BYTES, the same result as a
     * failed pack.
     */
    public byte[] packet(@NotNull Object model) {
        byte[] bytes = ByteUtil.EMPTY_BYTES;

        if (TlvSubKeyPacket.class.isInstance(model)) {
            bytes = packetTlvProbe((TlvSubKeyPacket) model);
        } else if (TlvSubCodeMessage.class.isInstance(model)) {
            bytes = packetTlvProbeCloud((TlvSubCodeMessage) model);
        } else if (TlvEncryptedSubCode.class.isInstance(model)) {
            bytes = packetTlvSendSubCode((TlvEncryptedSubCode) model);
        } else if (TlvDeviceInfo.class.isInstance(model)) {
            bytes = packetTlvRequestSubCodeCloud((TlvDeviceInfo) model);
        }

        return bytes;
    }

    /**
     * A null array writes nothing, so optional byte fields are skipped; the caller still writes
     * the matching length short.
     */
    private void putBytes(@NotNull ByteBuffer buffer, byte[] data) {
        if (data != null) {
            buffer.put(data);
        }
    }

    public void packetFrameHeader(@NotNull ByteBuffer buffer, @NotNull Frame frame) throws BufferUnderflowException {
        // The length written is getHeaderLength() minus the 3 bytes of the type byte and this
        // length short; for example, 20 gives 17. The frame object is updated as a side effect.
        frame.frameLength = ByteUtil.intSubLastShort(frame.getHeaderLength() - 3);

        buffer.put(frame.frameType);
        buffer.putShort(frame.frameLength);
    }

    public void packetTlvHeader(@NotNull ByteBuffer buffer, @NotNull TlvHeader header) throws BufferUnderflowException {
        // subCommandId is overwritten with getHeaderLength() minus the 4 bytes of the two shorts
        // written here, so 12 gives 8; any value the caller set is lost.
        header.subCommandId = ByteUtil.intSubLastShort(header.getHeaderLength() - 4);

        buffer.putShort(header.commandId);
        buffer.putShort(header.subCommandId);
    }

    public void packetXlinkHeader(@NotNull ByteBuffer buffer, @NotNull BasePacket basePacket) throws BufferUnderflowException {
        // The field order is magic, the version byte, the payload length short and then the
        // payload; a null magic or payload writes no bytes.
        putBytes(buffer, basePacket.magic);
        buffer.put(basePacket.protocolVersion);
        buffer.putShort(basePacket.payloadLength);
        putBytes(buffer, basePacket.payload);
    }

    public void packetFrameDeviceNotify(@NotNull ByteBuffer buffer, @NotNull DeviceNotifyFrame frame) throws BufferUnderflowException {
        packetFrameHeader(buffer, frame);

        // The pid and mac blocks are each a 2-byte length followed by the bytes, and the lengths
        // are taken from the frame as given, not recomputed.
        buffer.putShort(frame.pidLength);
        putBytes(buffer, frame.pid);

        buffer.putShort(frame.macLength);
        putBytes(buffer, frame.mac);
    }

    public void packetFrameDeviceDiscover(@NotNull ByteBuffer buffer, @NotNull DeviceDiscoverFrame frame) throws BufferUnderflowException {
        packetFrameHeader(buffer, frame);

        buffer.putShort(frame.pidLength);
        putBytes(buffer, frame.pid);

        // only this frame type carries the mac part
        if (frame.frameType == 1) {
            buffer.putShort(frame.macLength);
            putBytes(buffer, frame.mac);
        }
    }

    public ByteBuffer packetDefaultXlinkHeader(int defaultPayLoadLength, @Nullable byte[] payLoad) throws BufferUnderflowException {
        PlainPacket plainPacket = new PlainPacket();
        // The payload length is derived from the array through ByteUtil.getBytesLengthForShort
        // rather than set by the caller.
        plainPacket.payloadLength = ByteUtil.getBytesLengthForShort(payLoad);
        plainPacket.payload = payLoad;

        // The extra defaultPayLoadLength bytes leave room after the header. The buffer is returned
        // with its position just past the header, ready for the caller to append that many bytes.
        ByteBuffer buffer = ByteBuffer.allocate(plainPacket.getPacketLength() + defaultPayLoadLength);
        packetXlinkHeader(buffer, plainPacket);

        return buffer;
    }

    public void packetTlvDeviceNotify(@NotNull ByteBuffer buffer, @NotNull TlvDeviceNotify notify) throws BufferUnderflowException {
        packetTlvHeader(buffer, notify);

        buffer.putShort(notify.deviceId);
        buffer.put(notify.flags);
        buffer.put(notify.type);
        // dataLength is written as the caller set it; unlike the header length, it is not
        // recomputed from notifyFrame.
        buffer.putShort(notify.dataLength);

        // Without a notify frame, the packet ends after the dataLength field.
        if (notify.notifyFrame != null) {
            packetFrameDeviceNotify(buffer, notify.notifyFrame);
        }
    }

    public void packetTlvDeviceDiscover(@NotNull ByteBuffer buffer, @NotNull TlvRequest request) throws BufferUnderflowException {
        packetTlvHeader(buffer, request);

        buffer.putShort(request.id);
        buffer.put(request.kind);
        buffer.putShort(request.dataLength);

        // Without a frame, only the header, id, kind and dataLength are written.
        if (request.frame != null) {
            packetFrameDeviceDiscover(buffer, request.frame);
        }
    }

    public void packetTlvDeviceConnect(@NotNull ByteBuffer buffer, @NotNull TlvCommand tlvCommand) throws BufferUnderflowException {
        packetTlvHeader(buffer, tlvCommand);

        buffer.putShort(tlvCommand.seq);
        buffer.put(tlvCommand.type);
        buffer.putShort(tlvCommand.extraLength);

        // The flags byte follows extraLength directly; no extra bytes are written here.
        buffer.put(tlvCommand.flags);
    }

    /**
     * 通知设备探测
     */
    public byte[] packetTlvProbe(@NotNull TlvSubKeyPacket subKeyPacket) {
        byte[] data = ByteUtil.EMPTY_BYTES;

        try {
            // The buffer is sized to exactly getHeaderLength(), and array() returns the whole
            // backing array, so any bytes left unwritten stay zero.
            ByteBuffer buffer = ByteBuffer.allocate(subKeyPacket.getHeaderLength());
            packetTlvHeader(buffer, subKeyPacket);

            buffer.putInt(subKeyPacket.subKey);
            buffer.putShort(subKeyPacket.index);
            buffer.put(subKeyPacket.flags);
            buffer.put(subKeyPacket.count);

            // A null subKeys array adds nothing after the count byte.
            putBytes(buffer, subKeyPacket.subKeys);

            data = buffer.array();
        } catch (BufferUnderflowException e) {
            //ignore
        }

        return data;
    }

    /**
     * 云端探测返回的subCode
     */
    public byte[] packetTlvProbeCloud(@NotNull TlvSubCodeMessage codeMessage) {
        byte[] data = ByteUtil.EMPTY_BYTES;

        try {
            ByteBuffer buffer = ByteBuffer.allocate(codeMessage.getHeaderLength());
            packetTlvHeader(buffer, codeMessage);

            buffer.putShort(codeMessage.code);
            buffer.put(codeMessage.flags);
            buffer.put(codeMessage.count);
            putBytes(buffer, codeMessage.data);

            data = buffer.array();
        } catch (BufferUnderflowException e) {
            //ignore
        }

        return data;
    }

    /**
     * 请求云端subCode
     */
    public byte[] packetTlvRequestSubCodeCloud(@NotNull TlvDeviceInfo subCodeCloud) {
        byte[] data = ByteUtil.EMPTY_BYTES;

        try {
            ByteBuffer buffer = ByteBuffer.allocate(subCodeCloud.getHeaderLength());
            packetTlvHeader(buffer, subCodeCloud);

            buffer.putShort(subCodeCloud.version);
            buffer.put(subCodeCloud.flags);
            buffer.putShort(subCodeCloud.nameLength);
            buffer.put(subCodeCloud.name);

            // Bit 0x80 of flags adds the key and extra blocks, each a 2-byte length plus its
            // bytes.
            if ((subCodeCloud.flags & 0x80) > 0) {
                buffer.putShort(subCodeCloud.keyLength);
                putBytes(buffer, subCodeCloud.key);

                buffer.putShort(subCodeCloud.extraLength);
                putBytes(buffer, subCodeCloud.extra);
            }

            // Either bit 0x40 or bit 0x20 adds a 4-byte timeout. For example, flags 0xA0 writes
            // both the key/extra blocks and the timeout, 0x20 writes only the timeout, and 0x80
            // writes only key/extra.
            if ((subCodeCloud.flags & 0x60) > 0) {
                buffer.putInt(subCodeCloud.timeout);
            }

            data = buffer.array();
        } catch (BufferUnderflowException e) {
            //ignore
        }

        return data;
    }

    /**
     * 发送加密后的subCode
     */
    public byte[] packetTlvSendSubCode(@NotNull TlvEncryptedSubCode encryptedSubCode) {
        byte[] data = ByteUtil.EMPTY_BYTES;

        try {
            // encrypt() runs before the buffer is sized and before encryptedData is read. If it
            // throws GeneralSecurityException, nothing is packed and ByteUtil.EMPTY_BYTES is
            // returned.
            encryptedSubCode.encrypt();

            ByteBuffer buffer = ByteBuffer.allocate(encryptedSubCode.getHeaderLength());
            packetTlvHeader(buffer, encryptedSubCode);

            // The subCode short is followed by the encrypted bytes, with no length prefix of their
            // own.
            buffer.putShort(encryptedSubCode.subCode);
            putBytes(buffer, encryptedSubCode.encryptedData);

            data = buffer.array();
        } catch (BufferUnderflowException | GeneralSecurityException e) {
            //ignore
        }

        return data;
    }

}
