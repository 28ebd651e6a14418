/*
 * Models a result carrying a message id, a kind byte, an id, a payload and extra bytes with their
 * lengths. isKindOne tests for kind 1.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class ResultPacket extends TLVHeaderPacket {
    public short msgId;
    public byte kind;
    public int id;
    public byte[] payload;
    public short payloadLen;
    public short extraLen;
    public byte[] extra;

    public ResultPacket() {
    }

    public boolean isKindOne() {
        return this.kind == 1;
    }
}
