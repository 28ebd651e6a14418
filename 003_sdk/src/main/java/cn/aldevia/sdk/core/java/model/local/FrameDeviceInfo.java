/*
 * Describes a device-info frame (frame type 1) carrying a product id and, optionally, a mac. Each
 * is preceded by a two-byte length. Whether the mac part is present depends on packetType: setMac
 * sets it to 1 when the mac has bytes and to 2 otherwise, and hasMac tests for 1. The header from
 * the superclass is written or read first, and then the body.
 */
package cn.aldevia.sdk.core.java.model.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.java.model.TLVFrameHeaderNewPacket;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public class FrameDeviceInfo extends TLVFrameHeaderNewPacket {
    public short pidLen;
    public byte[] pid;
    public short macLen;
    public byte[] mac;

    @Override
    protected byte initFrameType() {
        return 1;
    }

    @Override
    public int getPayloadLength() {
        // Example: a 6-byte pid with a 6-byte mac gives 2+6+2+6 = 16, and the same pid without a
        // mac gives 8.
        int size = 2 + pidLen;
        if (hasMac()) {
            size += 2 + macLen;
        }
        return size;
    }

    @Override
    public void packet(@NotNull ByteBuffer buffer) {
        // The superclass header goes out before the body, so the body starts where the header
        // ends.
        super.packet(buffer);
        buffer.putShort(pidLen);
        ByteUtil.putBytes(buffer, pid);
        if (hasMac()) {
            buffer.putShort(macLen);
            ByteUtil.putBytes(buffer, mac);
        }
    }

    @Override
    public void parse(@NotNull ByteBuffer buffer) {
        super.parse(buffer);
        pidLen = buffer.getShort();
        pid = ByteUtil.getBytes(buffer, pidLen);
        // The mac branch is chosen after super.parse, so it follows whatever packetType holds once
        // the header has been read.
        if (hasMac()) {
            macLen = buffer.getShort();
            mac = ByteUtil.getBytes(buffer, macLen);
        }
    }

    // packet type 1: device info with mac, 2: without mac
    public boolean hasMac() {
        return packetType == 1;
    }

    /**
     * An empty hex string yields a length of zero or less, which switches packetType to 2. The mac
     * is then neither counted nor written.
     */
    public FrameDeviceInfo setMac(String mac) {
        this.mac = ByteUtil.hexToBytes(mac);
        this.macLen = ByteUtil.getBytesLengthForShort(this.mac);
        if (macLen <= 0) {
            packetType = 2;
        } else {
            packetType = 1;
        }
        return this;
    }

    /**
     * Sets pidLen from the converted bytes, so that the length prefix matches what packet writes.
     */
    public FrameDeviceInfo setPid(String pid) {
        this.pid = StringUtil.getBytes(pid);
        this.pidLen = ByteUtil.getBytesLengthForShort(this.pid);
        return this;
    }
}
