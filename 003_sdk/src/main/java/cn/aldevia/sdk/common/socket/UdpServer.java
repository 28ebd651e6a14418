/*
 * Runs a UDP endpoint. start binds a reusable, broadcast-enabled socket to the configured port and
 * starts a daemon thread that loops on receive, copying each datagram and passing it to every
 * registered listener. stop closes the socket, and that ends the loop. sendMsg uses the same
 * socket, so it works only while the server is started. The socket field is guarded by the
 * instance lock, and the listener set is copy-on-write, so listeners can be added or removed while
 * delivery runs.
 */
package cn.aldevia.sdk.common.socket;

import cn.aldevia.sdk.common.XLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.jetbrains.annotations.NotNull;

/**
 * A UDP socket on one port (broadcast allowed) with a thread that hands each datagram it
 * receives to the listeners. start and stop may be called again; sending needs a started server.
 */
public class UdpServer {
    private static final String TAG = "UdpServer";
    /**
     * 65507 is the largest UDP payload over IPv4 (65535 minus the 8-byte UDP and 20-byte IP
     * headers), so the buffer fits any datagram.
     */
    private static final int MAX_DATAGRAM = 65507;

    private final Set<UdpDataListener> listeners = new CopyOnWriteArraySet<>();
    private int port;
    private DatagramSocket socket;

    public static UdpServer newServer() {
        return new UdpServer();
    }

    public UdpServer setPort(int port) {
        this.port = port;
        return this;
    }

    public void addUdpDataListener(@NotNull UdpDataListener listener) {
        listeners.add(listener);
    }

    public void removeUdpDataListener(@NotNull UdpDataListener listener) {
        listeners.remove(listener);
    }

    /**
     * A port that cannot be bound is logged and leaves the server stopped.
     */
    public synchronized void start() {
        // If the server is already started, a second start neither rebinds nor starts another
        // thread.
        if (socket != null) {
            return;
        }
        DatagramSocket bound = null;
        try {
            // The socket is created unbound so that SO_REUSEADDR can be set before bind, which
            // that option needs in order to take effect.
            bound = new DatagramSocket(null);
            bound.setReuseAddress(true);
            bound.setBroadcast(true);
            bound.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            if (bound != null) {
                bound.close();
            }
            XLog.e(TAG, "can not bind udp port " + port, e);
            return;
        }
        socket = bound;
        // Each thread keeps its own socket reference, so after stop and start the old thread ends
        // on its closed socket while the new one serves the new socket.
        final DatagramSocket receiving = bound;
        Thread receiver = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(receiving);
            }
        }, "udp-server-" + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    public synchronized void stop() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }

    /**
     * Returns whether the datagram was sent.
     */
    public boolean sendMsg(String ip, int port, byte[] data) {
        DatagramSocket current;
        synchronized (this) {
            current = socket;
        }
        // The server was never started or has been stopped.
        if (current == null) {
            return false;
        }
        try {
            current.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
            return true;
        } catch (IOException e) {
            XLog.e(TAG, "send to " + ip + ":" + port + " failed", e);
            return false;
        }
    }

    private void receive(DatagramSocket current) {
        byte[] buffer = new byte[MAX_DATAGRAM];
        while (!current.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                current.receive(packet);
            } catch (IOException e) {
                // A close from stop makes receive throw. That case is not logged, and the loop
                // condition then ends the thread.
                if (!current.isClosed()) {
                    XLog.e(TAG, "receive failed on port " + port, e);
                }
                continue;
            }
            // The listeners get a packet whose array holds just the received bytes.
            byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
            for (UdpDataListener listener : listeners) {
                // Each listener gets its own packet object, but all of them share the one copied
                // data array.
                listener.onRevData(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            }
        }
    }
}
