/*
 * Request TLV carrying an id, a kind, a data length and an optional discovery frame, with chaining
 * setters. Its header length includes the frame's header length when a frame is set.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

import cn.aldevia.sdk.core.java.frame.DeviceDiscoverFrame;

/**
 * Xlink command tlv
 */

public class TlvRequest extends TlvHeader<TlvRequest> {

    public short id;
    public byte kind;
    public short dataLength;

    public DeviceDiscoverFrame frame;

    @Override
    public int getHeaderLength() {
        int length = super.getHeaderLength();
        // The 5 bytes cover id, kind and dataLength. A type 1 frame with a 6-byte pid and a 6-byte
        // mac adds 19, giving 4 + 5 + 19 = 28.
        length += 2 + 3;
        if (frame != null) {
            length += frame.getHeaderLength();
        }
        return length;
    }
    
    public TlvRequest setId(short id) {
        this.id = id;
        return this;
    }

    public TlvRequest setKind(byte kind) {
        this.kind = kind;
        return this;
    }

    public TlvRequest setDataLength(short dataLength) {
        this.dataLength = dataLength;
        return this;
    }

    public TlvRequest setFrame(DeviceDiscoverFrame frame) {
        this.frame = frame;
        return this;
    }

}
