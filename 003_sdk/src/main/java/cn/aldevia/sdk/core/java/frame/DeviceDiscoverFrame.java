/*
 * Discovery frame model holding a pid and a mac, each with a short length. Its setters fill a byte
 * array and its length together, and appendFields adds both fields to the JSON that toString
 * produces.
 */
package cn.aldevia.sdk.core.java.frame;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.JsonBuilder;
import cn.aldevia.sdk.common.StringUtil;

import org.jetbrains.annotations.NotNull;

public class DeviceDiscoverFrame extends Frame<DeviceDiscoverFrame> {

    public short pidLength;
    public byte[] pid;

    public short macLength;
    public byte[] mac;

    @Override
    public int getHeaderLength() {
        int length = super.getHeaderLength();
        // Each variable field costs a 2-byte length prefix plus its bytes. Type 1 with a 6-byte
        // pid and a 6-byte mac gives 3 + 8 + 8 = 19; any other type gives 3 + 8 = 11.
        length += 2 + pidLength;
        // only frame type 1 carries the mac
        if (frameType == 1) {
            length += 2 + macLength;
        }
        return length;
    }

    public DeviceDiscoverFrame setMac(String mac) {
        // The mac string is hex-decoded, and the length is recomputed from the decoded bytes so
        // the two stay in step.
        this.mac = ByteUtil.hexToBytes(mac);
        macLength = ByteUtil.getBytesLengthForShort(this.mac);
        return this;
    }

    public DeviceDiscoverFrame setPid(String pid) {
        this.pid = StringUtil.getBytes(pid);
        pidLength = ByteUtil.getBytesLengthForShort(this.pid);
        return this;
    }

    @Override
    protected void appendFields(@NotNull JsonBuilder builder) {
        super.appendFields(builder);
        builder.put("pidLen", pidLength)
                .putBytesToString("pid", pid)
                .put("macLen", macLength)
                .putBytesToHex("mac", mac);
    }
}
