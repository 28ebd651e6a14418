/*
 * Builds and reads a type-38 request: message id, flag, a length-prefixed pin code, then an
 * optional length-prefixed mac and pid pair and an optional 4-byte expiry time. Flag bits decide
 * the optional parts, and setMac, setProductId and setExpiredTime set those bits as they fill the
 * fields. getPayloadLength, packet and parse walk the same order, so each length field must match
 * its array before packet is called.
 */
package cn.aldevia.sdk.core.java.model.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.java.model.TLVHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class TlvRequestSubCodeCloud extends TLVHeaderNewPacket {

    public short msgId;
    //bit[6-5] 非0：有expiredTime
    //bit[7] 1:有参数（mac和pid）
    public byte flag;
    /**
     * Written as stored; setPinCode derives it from the array, assigning the field directly does
     * not.
     */
    public short pinCodeLen;
    public byte[] pinCode;

    public short macLen;
    public byte[] mac;

    public short pidLen;
    public byte[] pid;

    public int expiredTime;

    @Override
    protected short initPacketType() {
        return 38;
    }

    @Override
    public int getPayloadLength() {
        int length = 0;
        // 2 for msgId, 1 for flag, 2 for the pin prefix, then the pin bytes; e.g. a 6-byte pin,
        // 12-byte mac, 8-byte pid and an expiry give 11 + 14 + 10 + 4 = 39.
        length += 2 + 1 + 2 + pinCodeLen;
        if (hasMacAndProductId()) {
            length += 2 + macLen;
            length += 2 + pidLen;
        }
        if (hasExpiredTime()) {
            length += 4;//expiredTime
        }
        return length;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        super.packet(buffer);
        buffer.putShort(msgId)
                .put(flag)
                .putShort(pinCodeLen);
        ByteUtil.putBytes(buffer, pinCode);
        // One flag bit covers the pair: when bit 7 is set, both mac and pid are written, mac
        // first.
        if (hasMacAndProductId()) {
            buffer.putShort(macLen);
            ByteUtil.putBytes(buffer, mac);
            buffer.putShort(pidLen);
            ByteUtil.putBytes(buffer, pid);
        }
        if (hasExpiredTime()) {
            buffer.putInt(expiredTime);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        msgId = buffer.getShort();
        flag = buffer.get();
        pinCodeLen = buffer.getShort();
        pinCode = ByteUtil.getBytes(buffer, pinCodeLen);
        if (hasMacAndProductId()) {
            macLen = buffer.getShort();
            mac = ByteUtil.getBytes(buffer, macLen);
            pidLen = buffer.getShort();
            pid = ByteUtil.getBytes(buffer, pidLen);
        }
        if (hasExpiredTime()) {
            expiredTime = buffer.getInt();
        }
    }

    public TlvRequestSubCodeCloud setMsgId(short msgId) {
        this.msgId = msgId;
        return this;
    }

    /**
     * Replaces the whole byte, so calling this after setMac, setProductId or setExpiredTime drops
     * the bits they set.
     */
    public TlvRequestSubCodeCloud setFlag(byte flag) {
        this.flag = flag;
        return this;
    }

    public TlvRequestSubCodeCloud setPinCode(@NotNull byte[] pinCode) {
        this.pinCode = pinCode;
        this.pinCodeLen = ByteUtil.getBytesLengthForShort(this.pinCode);
        return this;
    }

    public TlvRequestSubCodeCloud setMac(@NotNull String mac) {
        // When StringUtil.isEmpty reports the mac empty, the fields and flag stay as they were.
        if (!StringUtil.isEmpty(mac)) {
            this.mac = StringUtil.getBytes(mac);
            this.macLen = ByteUtil.getBytesLengthForShort(this.mac);
            this.flag = ByteUtil.setBit(this.flag, 7, true);
        }
        return this;
    }

    public TlvRequestSubCodeCloud setProductId(@NotNull String productId) {
        // Like setMac, this sets bit 7, which makes packet write both mac and pid.
        if (!StringUtil.isEmpty(productId)) {
            this.pid = StringUtil.getBytes(productId);
            this.pidLen = ByteUtil.getBytesLengthForShort(this.pid);
            this.flag = ByteUtil.setBit(this.flag, 7, true);
        }
        return this;
    }

    public TlvRequestSubCodeCloud setExpiredTime(int expiredTime) {
        this.expiredTime = expiredTime;
        //置bit[6]，表示带expiredTime
        flag = ByteUtil.setBit(flag, 6, true);
        return this;
    }

    private boolean hasMacAndProductId() {
        // The mask yields the int 128 when bit 7 is set, even for a negative byte, so the > 0 test
        // holds.
        return (flag & 0b10000000) > 0;
    }

    private boolean hasExpiredTime() {
        // Either bit 6 or bit 5 counts; setExpiredTime sets only bit 6, but a received flag with
        // just bit 5 also makes parse read the expiry.
        return (flag & 0b01100000) > 0;
    }
}
