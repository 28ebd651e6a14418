/*
 * Device info TLV builder. Its setters chain and keep each byte array's length in step, and
 * setting a key, extra or timeout also turns on a bit in flags. getHeaderLength adds the fixed
 * fields to the current name, key and extra lengths, and calling self() sets the command id
 * through withDefaultVersion.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

/**
 * TLV(0x0026)，告知设备信息
 */

public class TlvDeviceInfo extends TlvHeader {

    public short version;
    public byte flags;
    public short nameLength;
    public byte[] name;
    public short keyLength;
    public byte[] key;
    public short extraLength;
    public byte[] extra;
    public int timeout;

    @Override
    public int getHeaderLength() {
        // Each variable field carries a 2-byte length. With a 4-byte name, an 8-byte key and no
        // extra: 4 + 2 + 1 + 6 + 10 + 2 + 4 = 29.
        return super.getHeaderLength()
                + 2
                + 1 // flags
                + 2 + nameLength
                + 2 + keyLength
                + 2 + extraLength
                + 4;
    }

    public TlvDeviceInfo setVersion(short version) {
        this.version = version;
        return this;
    }

    public TlvDeviceInfo setFlags(byte flags) {
        this.flags = flags;
        return this;
    }

    public TlvDeviceInfo setName(byte[] name) {
        this.name = name;
        nameLength = ByteUtil.getBytesLengthForShort(this.name);
        return this;
    }

    public TlvDeviceInfo setKey(String key) {
        // An empty key changes nothing, so keyLength and bit 7 keep their earlier values.
        if (!StringUtil.isEmpty(key)) {
            this.key = StringUtil.getBytes(key);
            keyLength = ByteUtil.getBytesLengthForShort(this.key);
            flags = ByteUtil.setBit(flags, 7, true);
        }
        return this;
    }

    public TlvDeviceInfo setExtra(String extra) {
        if (!StringUtil.isEmpty(extra)) {
            this.extra = StringUtil.getBytes(extra);
            extraLength = ByteUtil.getBytesLengthForShort(this.extra);
            // Uses the same bit 7 as setKey, so the bit alone cannot show which of the two was
            // set.
            flags = ByteUtil.setBit(flags, 7, true);
        }
        return this;
    }

    public TlvDeviceInfo setTimeout(int timeout) {
        this.timeout = timeout;
        // Bit 6 is set whenever this is called, even when the timeout is 0.
        flags = ByteUtil.setBit(flags, 6, true);
        return this;
    }

    public TlvDeviceInfo withDefaultVersion() {
        // Only commandId changes here; the version field is not touched.
        setCommandId(ProtocolConstant.PACKET_TYPE_CLOUD_REQUEST_SUBCODE);
        return (TlvDeviceInfo) super.self();
    }

    @Override
    public TlvHeader self() {
        return withDefaultVersion();
    }
}
