/*
 * Models a system event with a type, a declared length and a payload. toString prints the payload
 * in hex.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderPacket;

public class SysEventPacket extends TLVHeaderPacket {

    public short eventType;

    public short eventLen;

    public byte[] eventPayload;

    @Override
    public String toString() {
        return "SysEventPacket{" + "eventType=" + eventType + ", eventLen=" + eventLen + ", eventPayload=" +
                ByteUtil.bytesToHex(eventPayload) + '}';
    }

}
