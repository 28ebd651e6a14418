package cn.aldevia.sdk.core.java.packet.tlv;

import cn.aldevia.sdk.core.java.frame.DeviceNotifyFrame;

public class TlvDeviceNotify extends TlvHeader {

    public short deviceId;
    public byte flags;
    public byte type;
    public short dataLength;
    public DeviceNotifyFrame notifyFrame;

    @Override
    public int getHeaderLength() {
        int length = super.getHeaderLength();
        // deviceId 2, flags 1, type 1 and dataLength 2, in the order the parser reads them.
        length += 2 + 1 + 1 + 2;
        if (notifyFrame != null) {
            length += notifyFrame.getHeaderLength();
        }
        return length;
    }

}
