/*
 * Notify frame model carrying a pid and a mac with their lengths; each setter keeps an array and
 * its length in step.
 */
package cn.aldevia.sdk.core.java.frame;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;

/**
 * device notify frame
 */
public class DeviceNotifyFrame extends Frame<DeviceNotifyFrame> {

    public short pidLength;
    public byte[] pid;
    public short macLength;
    public byte[] mac;

    @Override
    public int getHeaderLength() {
        // The 4 covers both 2-byte length prefixes, and the mac is always counted: a 6-byte pid
        // and a 6-byte mac give 3 + 4 + 12 = 19.
        return super.getHeaderLength() + (4 + pidLength + macLength);
    }

    public DeviceNotifyFrame setMac(String mac) {
        this.mac = ByteUtil.hexToBytes(mac);
        macLength = ByteUtil.getBytesLengthForShort(this.mac);
        return this;
    }

    public DeviceNotifyFrame setPid(String pid) {
        this.pid = StringUtil.getBytes(pid);
        pidLength = ByteUtil.getBytesLengthForShort(this.pid);
        return this;
    }

}
