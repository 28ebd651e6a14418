package cn.aldevia.sdk.common.socket;

import java.net.DatagramPacket;

import org.jetbrains.annotations.NotNull;

public interface UdpDataListener {

    /**
     * Called on the server's receive thread for each datagram.
     */
    void onRevData(@NotNull DatagramPacket pack);
}
