/*
 * Decodes the SDK's binary frames and TLV packets, given as byte arrays or ByteBuffers, into the
 * frame and tlv model objects. The byte-array entry points wrap the array in a new big-endian
 * ByteBuffer. The ByteBuffer entry points read from the caller's buffer and advance its position,
 * except where getFrameType, getTlvType or tryParseXlinkHeader put it back. Composite parsers
 * build on the header readers, starting with parseTlvHeader or parseFrameHeader and then reading
 * type-specific fields in wire order. The two generic parse overloads dispatch on the requested
 * class and return null for any class they do not list.
 */
package cn.aldevia.sdk.core.java;

import cn.aldevia.sdk.core.java.model.cloud.SubCodeStatePacket;
import cn.aldevia.sdk.core.java.frame.DeviceDiscoverFrame;
import cn.aldevia.sdk.core.java.frame.DeviceNotifyFrame;
import cn.aldevia.sdk.core.java.frame.Frame;
import cn.aldevia.sdk.core.java.packet.BasePacket;
import cn.aldevia.sdk.core.java.packet.PlainPacket;
import cn.aldevia.sdk.core.java.packet.tlv.TlvDeviceNotify;
import cn.aldevia.sdk.core.java.packet.tlv.TlvHeader;
import cn.aldevia.sdk.core.java.packet.tlv.TlvProbeCloudResult;
import cn.aldevia.sdk.core.java.packet.tlv.TlvProbeResult;
import cn.aldevia.sdk.core.java.packet.tlv.TlvRequestSubCodeCloudResult;
import cn.aldevia.sdk.core.java.packet.tlv.TlvResultHeader;
import cn.aldevia.sdk.core.java.packet.tlv.TlvSendSubKeyResult;
import cn.aldevia.sdk.core.java.packet.tlv.TlvSubCodeState;
import cn.aldevia.sdk.core.model.XLinkDataPoint;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * parse some frame or packet bytes
 */

public enum ParseManager {

    /**
     * Single enum constant, so every caller shares one parser that holds no state.
     */
    INSTANCE;

    public static ParseManager getInstance() {
        return INSTANCE;
    }

    /**
     * Matches by exact class identity, so a subclass of a listed type gets null. A too-short array
     * makes the chosen parser throw BufferUnderflowException, which this overload does not catch.
     */
    @Nullable
    public <T> T parse(Class<T> type, byte[] data) {
        if (type == TlvProbeCloudResult.class) {
            return (T) parseTlvProbeCloudResult(data);
        } else if (type == TlvRequestSubCodeCloudResult.class) {
            return (T) parseTlvRequestSubCodeCloudResult(data);
        } else if (type == SubCodeStatePacket.class) {
            return (T) parseSubCodeStatePacket(data);
        } else if (type == TlvSubCodeState.class) {
            return (T) parseTlvSubCodeState(data);
        }
        return null;
    }

    /**
     * Running out of bytes returns null. The buffer position is then left wherever reading
     * stopped.
     */
    @Nullable
    public <T> T parse(Class<T> type, ByteBuffer reader) {
        try {
            if (type == TlvDeviceNotify.class) {
                return (T) parseTlvDeviceNotify(reader);
            } else if (type == TlvSendSubKeyResult.class) {
                return (T) parseTlvSendSubKeyResult(reader);
            }
        } catch (BufferUnderflowException ignored) {
        }
        return null;
    }

    /**
     * Reads exactly length bytes into a new array and advances the reader. A zero or negative
     * length returns null and consumes nothing, so a field with a zero length prefix stays null.
     */
    private byte[] getBytes(@NotNull ByteBuffer reader, int length) {
        if (length > 0) {
            byte[] newData = new byte[length];
            reader.get(newData);
            return newData;
        }
        return null;
    }

    /**
     * Returns one byte and, when reset is true, puts the position back so a full parser can read
     * it again. An empty buffer gives -1, which is also how a stored 0xFF byte reads.
     */
    public byte getFrameType(@NotNull ByteBuffer reader, boolean reset) throws BufferUnderflowException {
        byte frameType = -1;
        if (reader.remaining() >= 1) {
            int position = reader.position();
            frameType = reader.get();
            if (reset) {
                reader.position(position);
            }
        }
        return frameType;
    }

    /**
     * Works like getFrameType but reads a two-byte big-endian type: bytes 0x00 0x26 give 38. Fewer
     * than two remaining bytes give -1.
     */
    public short getTlvType(@NotNull ByteBuffer reader, boolean reset) throws BufferUnderflowException {
        short tlvType = -1;
        if (reader.remaining() >= 2) {
            int position = reader.position();
            tlvType = reader.getShort();
            if (reset) {
                reader.position(position);
            }
        }
        return tlvType;
    }

    /**
     * try parse a xlink header to get its end position, the reader position is restored afterwards
     *
     * @return the end position of the header in the reader, or -1 if no valid header could be read
     */
    public int tryParseXlinkHeader(@NotNull ByteBuffer reader) {
        // Saved so that the finally block restores the caller's position on every exit path.
        int position = reader.position();
        try {
            BasePacket header = new PlainPacket();
            parseXlinkHeader(reader, header);
            // The magic is checked only after the whole header and payload have been read, so a
            // truncated payload also ends in -1 through the underflow catch.
            if (Arrays.equals(header.magic, BasePacket.HEADER)) {
                // The end position is start + HEADER.length + 3 + payloadLength when payloadLength
                // is positive.
                return reader.position();
            }
            return -1;
        } catch (BufferUnderflowException e) {
            return -1;
        } finally {
            reader.position(position);
        }
    }

    public void parseFrameHeader(@NotNull ByteBuffer reader, @NotNull Frame header) throws BufferUnderflowException {
        // Three bytes: a type byte, then a big-endian short length, matching
        // Frame.getHeaderLength.
        header.frameType = reader.get();
        header.frameLength = reader.getShort();
    }

    public void parseTlvHeader(@NotNull ByteBuffer reader, @NotNull TlvHeader header) throws BufferUnderflowException {
        // Two big-endian shorts, four bytes in all; every TLV parser here starts with this.
        header.commandId = reader.getShort();
        header.subCommandId = reader.getShort();
    }

    public void parseTlvResultHeader(@NotNull ByteBuffer reader, @NotNull TlvResultHeader header) throws BufferUnderflowException {
        // Adds a 4-byte request id, a 2-byte data length and a 1-byte result code, 11 bytes
        // including the TLV header.
        parseTlvHeader(reader, header);
        header.requestId = reader.getInt();
        header.dataLength = reader.getShort();
        header.resultCode = reader.get();
    }

    public void parseXlinkHeader(@NotNull ByteBuffer reader, @NotNull BasePacket header) throws BufferUnderflowException {
        header.magic = getBytes(reader, BasePacket.HEADER.length);
        header.protocolVersion = reader.get();
        header.payloadLength = reader.getShort();
        // payloadLength comes straight from the stream, so a value larger than the remaining bytes
        // throws BufferUnderflowException.
        header.payload = getBytes(reader, header.payloadLength);
    }

    public DeviceNotifyFrame parseFrameDeviceNotify(@NotNull ByteBuffer reader) throws BufferUnderflowException {
        DeviceNotifyFrame frame = new DeviceNotifyFrame();
        parseFrameHeader(reader, frame);
        // Each variable field is a two-byte length followed by that many bytes; a zero length
        // leaves the array null.
        frame.pidLength = reader.getShort();
        frame.pid = getBytes(reader, frame.pidLength);
        frame.macLength = reader.getShort();
        frame.mac = getBytes(reader, frame.macLength);
        return frame;
    }

    public DeviceDiscoverFrame parseFrameDeviceDiscover(@NotNull ByteBuffer reader) throws BufferUnderflowException {
        DeviceDiscoverFrame frame = new DeviceDiscoverFrame();
        parseFrameHeader(reader, frame);
        frame.pidLength = reader.getShort();
        frame.pid = getBytes(reader, frame.pidLength);
        // only frame type 1 carries the mac
        if (frame.frameType == 1) {
            frame.macLength = reader.getShort();
            frame.mac = getBytes(reader, frame.macLength);
        }
        return frame;
    }

    @Nullable
    public TlvDeviceNotify parseTlvDeviceNotify(@NotNull ByteBuffer reader) {
        // Catches its own underflow and returns null, so the buffer may be partly consumed when
        // null comes back.
        try {
            TlvDeviceNotify tlv = new TlvDeviceNotify();
            parseTlvHeader(reader, tlv);
            tlv.deviceId = reader.getShort();
            tlv.flags = reader.get();
            tlv.type = reader.get();
            // dataLength is stored but does not bound the embedded frame, which is parsed straight
            // after it.
            tlv.dataLength = reader.getShort();
            tlv.notifyFrame = parseFrameDeviceNotify(reader);
            return tlv;
        } catch (BufferUnderflowException ignored) {
            return null;
        }
    }
    
    @NotNull
    public TlvSendSubKeyResult parseTlvSendSubKeyResult(ByteBuffer reader) throws BufferUnderflowException {
        TlvSendSubKeyResult packet = new TlvSendSubKeyResult();
        parseTlvHeader(reader, packet);
        packet.length = reader.getShort();
        packet.resultFlag = reader.get();
        return packet;
    }

    @NotNull
    public TlvProbeResult parseTlvProbeResult(byte[] data) throws BufferUnderflowException {
        ByteBuffer reader = ByteBuffer.wrap(data);
        TlvProbeResult packet = new TlvProbeResult();
        parseTlvResultHeader(reader, packet);
        // The probe type and data follow only when the result code is 0. probeData takes every
        // remaining byte, or stays null when none remain.
        if (packet.resultCode == 0) {
            packet.probeType = reader.get();
            packet.probeData = getBytes(reader, reader.remaining());
        }
        return packet;
    }

    @NotNull
    public TlvProbeCloudResult parseTlvProbeCloudResult(byte[] data) throws BufferUnderflowException {
        ByteBuffer reader = ByteBuffer.wrap(data);
        TlvProbeCloudResult packet = new TlvProbeCloudResult();
        parseTlvHeader(reader, packet);
        packet.length = reader.getShort();
        packet.flags = reader.get();
        // An 8-byte timestamp sits between flags and payload only when
        // XLinkDataPoint.hasCloudTimestampFlag accepts the flags. The payload is whatever is left,
        // or null when nothing remains.
        if (XLinkDataPoint.hasCloudTimestampFlag(packet.flags)) {
            packet.timestamp = reader.getLong();
        }
        packet.payload = getBytes(reader, reader.remaining());
        return packet;
    }

    @NotNull
    public TlvRequestSubCodeCloudResult parseTlvRequestSubCodeCloudResult(byte[] data) throws BufferUnderflowException {
        ByteBuffer reader = ByteBuffer.wrap(data);
        TlvRequestSubCodeCloudResult packet = new TlvRequestSubCodeCloudResult();
        parseTlvHeader(reader, packet);
        packet.version = reader.getShort();
        packet.resultFlag = reader.get();
        // Only resultFlag 1 is followed by a 2-byte length, the data and a 4-byte timestamp. Any
        // other flag ends the packet after 7 bytes.
        if (packet.hasData()) {
            packet.dataLength = reader.getShort();
            packet.data = getBytes(reader, packet.dataLength);
            packet.timestamp = reader.getInt();
        }
        return packet;
    }

    @NotNull
    public SubCodeStatePacket parseSubCodeStatePacket(byte[] data) throws BufferUnderflowException {
        ByteBuffer reader = ByteBuffer.wrap(data);
        SubCodeStatePacket packet = new SubCodeStatePacket();
        // SubCodeStatePacket.parse owns the layout; this method only wraps the array.
        packet.parse(reader);
        return packet;
    }

    @NotNull
    public TlvSubCodeState parseTlvSubCodeState(byte[] data) throws BufferUnderflowException {
        ByteBuffer reader = ByteBuffer.wrap(data);
        TlvSubCodeState packet = new TlvSubCodeState();
        parseTlvHeader(reader, packet);
        packet.code = reader.getShort();
        packet.state = reader.get();
        // The trailing data block is optional. Its length is one signed byte, so a length byte of
        // 0x80 or above reads negative and leaves data null, while 0x03 followed by three bytes
        // fills a 3-byte array.
        if (reader.hasRemaining()) {
            packet.dataLength = reader.get();
            packet.data = getBytes(reader, packet.dataLength);
        }
        return packet;
    }

}
