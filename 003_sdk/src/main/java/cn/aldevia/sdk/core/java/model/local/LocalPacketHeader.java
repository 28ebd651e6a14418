package cn.aldevia.sdk.core.java.model.local;

/**
 * A device's result header (timestamp, msgId, status); status 0 is success.
 */
public class LocalPacketHeader extends HeaderPacket {
    public byte errorCode;

    public boolean isSuccess() {
        return errorCode == 0;
    }
}
