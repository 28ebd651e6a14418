/*
 * Models a report with a type byte, an id, a sequence number, a payload and extra bytes with their
 * lengths. It extends the self-typed TlvHeader rather than TLVHeaderPacket.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.core.java.packet.tlv.TlvHeader;

public class ReportPacket extends TlvHeader<ReportPacket> {

    public byte type;
    public int id;
    public short seq;
    public byte[] payload;
    public short payloadLen;
    public short extraLen;
    public byte[] extra;

    public ReportPacket() {
    }

    public boolean isTypeOne() {
        return this.type == 1;
    }

}
