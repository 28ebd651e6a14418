/*
 * Filters UDP packets for local discovery responses and hands matching device notifications to a
 * subclass. handleUdpData casts the payload to TlvDeviceNotify and turns the frame's MAC into hex
 * and its pid into a string. It calls onDeviceMatched when both constructor filters are empty, or
 * when both values equal the filters. The hook's result becomes the listener's return value.
 */
package cn.aldevia.sdk.core.advertiser;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.java.packet.tlv.TlvDeviceNotify;
import cn.aldevia.sdk.core.java.xlinkpro.XLinkUdpDataListener;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ProductFilterHandler implements XLinkUdpDataListener{

    private String mac;
    private String pid;

    public ProductFilterHandler(@Nullable String mac, @Nullable String pid) {
        this.mac = mac;
        this.pid = pid;
    }

    @Override
    public boolean handleUdpData(short packetType, @NotNull String ip, int port, @NotNull Object obj) {
        boolean processed = false;
        switch (packetType) {
            // device notify packet
            case ProtocolConstant.XLINK_PACKET_TYPE_LOCAL_DISCOVER_DEVICE_RESPONSE:
                TlvDeviceNotify deviceNotify = (TlvDeviceNotify) obj;
                if (deviceNotify.notifyFrame != null) {
                    String devMac = ByteUtil.bytesToHex(deviceNotify.notifyFrame.mac);
                    String devPid = StringUtil.getStringEmptyDefault(deviceNotify.notifyFrame.pid);
                    // Filtering is all-or-nothing: two empty filters accept every device,
                    // otherwise both the hex MAC and the pid must equal the stored values.
                    if (StringUtil.isEmpty(mac) && StringUtil.isEmpty(pid)) {
                        processed = onDeviceMatched(devMac, devPid, ip, port, deviceNotify);
                    } else if (devMac.equals(mac) && devPid.equals(pid)) {
                        processed = onDeviceMatched(devMac, devPid, ip, port, deviceNotify);
                    }
                }
                break;
            default:
                break;
        }
        // Stays false for any other packet type, for a notify without a frame, or when no filter
        // matches.
        return processed;
    }

    protected abstract boolean onDeviceMatched(@NotNull String mac, @NotNull String pid, @NotNull String ip, int port, @NotNull TlvDeviceNotify deviceNotify);

}
