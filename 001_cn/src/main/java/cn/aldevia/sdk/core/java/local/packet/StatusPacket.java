/*
 * Header-based status fields; isSuccess counts only code 0x00 as success and treats any other code
 * as failure.
 */
package cn.aldevia.sdk.core.java.local.packet;

import cn.aldevia.sdk.core.java.packet.Header;

public class StatusPacket extends Header {

    public short sequence;
    public byte code;
    public byte flags;
    public short timeout;
    public short pairingId;
    public short dataLength;
    public byte[] data;

    public boolean isSuccess() {
        return code == 0x00;
    }

}
