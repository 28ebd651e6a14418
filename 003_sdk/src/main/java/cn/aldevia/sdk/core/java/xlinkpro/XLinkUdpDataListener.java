package cn.aldevia.sdk.core.java.xlinkpro;

import org.jetbrains.annotations.NotNull;

/**
 * Called on the manager's handler thread. The boolean result is not used by the manager.
 */
public interface XLinkUdpDataListener {
    /**
     * @param tlvType  the TLV packet type.
     * @param ip things like "192.168.1.2"
     * @param port UDP 端口
     * @param payload the parsed tlv model.
     */
    boolean handleUdpData(short tlvType, @NotNull String ip, int port, @NotNull Object payload);
}
