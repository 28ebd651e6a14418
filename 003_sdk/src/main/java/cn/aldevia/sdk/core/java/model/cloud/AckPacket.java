/*
 * Models a packet that carries a message id, a kind byte and raw data after the TLV header.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class AckPacket extends TLVHeaderPacket {
    public short msgId;
    public byte kind;
    public byte[] data;

    public boolean isKindZero() {
        return this.kind == 0;
    }

}
