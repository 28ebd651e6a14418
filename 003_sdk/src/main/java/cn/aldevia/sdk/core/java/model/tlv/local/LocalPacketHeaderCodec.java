/*
 * Decodes a device result header. HeaderCodec parses the common header fields, and then the flags
 * byte is copied into errorCode.
 */
package cn.aldevia.sdk.core.java.model.tlv.local;

import cn.aldevia.sdk.core.java.model.codec.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.LocalPacketHeader;

public class LocalPacketHeaderCodec {

    public static LocalPacketHeader decodeHeader(byte[] value) {
        LocalPacketHeader header = new LocalPacketHeader();
        HeaderCodec.decodeHeaderInto(value, header);
        // the byte after msgId is the device's status
        header.errorCode = header.flags;
        // flags still holds the same byte as errorCode.
        return header;
    }
}
