/*
 * Opens a TCP socket and then, inside connect, writes an HTTP CONNECT request naming the socket's
 * own remote IP and port, and reads one reply. A reply that fails the check closes the socket and
 * raises IOException, so callers get either a tunnelled socket or an exception.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

/**
 * A socket that sends an HTTP CONNECT request over itself after the TCP connect. It counts as
 * connected only when the reply starts with http or HTTP and its status line has code 200.
 */
public class HttpTunnelSocket extends Socket {

    /**
     * Only stored and exposed through its accessors; buildConnectRequest does not use it.
     */
    private int proxyPort;

    /**
     * @param proxyPort 隧道的代理端口
     */
    public HttpTunnelSocket(String host, int port, int proxyPort) throws UnknownHostException, IOException {
        super(host, port);
        // Runs only after the superclass constructor has already connected to host and port.
        setProxyPort(proxyPort);
    }

    public HttpTunnelSocket(InetAddress address, int port, int proxyPort) throws IOException {
        super(address, port);
        setProxyPort(proxyPort);
    }

    public HttpTunnelSocket(String host, int port, InetAddress localAddr, int localPort, int proxyPort) throws IOException {
        super(host, port, localAddr, localPort);
        setProxyPort(proxyPort);
    }

    public HttpTunnelSocket(InetAddress address, int port, InetAddress localAddr, int localPort, int proxyPort) throws IOException {
        super(address, port, localAddr, localPort);
        setProxyPort(proxyPort);
    }

    @Override
    public void connect(SocketAddress remoteAddr, int timeout) throws IOException {
        super.connect(remoteAddr, timeout);
        // Runs after the TCP connect returns, so getInetAddress and getPort already hold the
        // remote end used in the request.
        establishTunnel();
    }

    private void establishTunnel() throws IOException {
        BufferedOutputStream bos = new BufferedOutputStream(getOutputStream());
        BufferedInputStream bis = new BufferedInputStream(getInputStream());

        String endPoint = buildConnectRequest();

        bos.write(endPoint.getBytes());
        bos.flush();

        int bufferSize = 512;
        byte[] bytes = new byte[bufferSize];
        // A single read of at most 512 bytes; only this first chunk is judged, even if the reply
        // arrives in several pieces.
        int read = bis.read(bytes);
        bytes = ByteUtil.sliceByteArray(bytes, 0, read);
        if (read != -1) {
            String respond = StringUtil.getStringEmptyDefault(bytes);
            // Text that starts with http or HTTP and has status code 200 is accepted, for example
            // "HTTP/1.1 200 Connection established".
            if ((respond.startsWith("http") || respond.startsWith("HTTP")) && isStatus200(respond)) {
                return;
            }
            close();
            throw new IOException("connect http tunnel fail:" + respond);
        }
        close();
        throw new IOException("connect http tunnel fail:read = -1");
    }

    private static boolean isStatus200(String response) {
        // Example: a reply whose first line is HTTP/1.1 200 OK is cut at the first line break and
        // split on runs of spaces into HTTP/1.1, 200 and OK, and parts[1] matches; a first line of
        // just HTTP/1.1 has one part and fails.
        String[] parts = response.split("\r?\n", 2)[0].trim().split(" +");
        return parts.length > 1 && "200".equals(parts[1]);
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public int getProxyPort() {
        return this.proxyPort;
    }

    private String buildConnectRequest() {
        // getHostAddress gives the numeric IP, so the request reads CONNECT <ip>:<port> HTTP/1.1
        // with the same value in Host, followed by a blank line.
        String remoteHost = getInetAddress().getHostAddress() + ":" + getPort();
        StringBuilder builder = new StringBuilder();
        builder.append("CONNECT ").append(remoteHost).append(" ").append("HTTP/1.1\r\n")
                .append("Host: ").append(remoteHost).append("\r\n")
                .append("\r\n");
        return builder.toString();
    }

}
