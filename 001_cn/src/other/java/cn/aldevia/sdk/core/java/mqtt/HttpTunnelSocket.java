/*
 * A Socket that, once connected, asks the endpoint it reached for an HTTP CONNECT tunnel before it
 * is used. The overridden connect sends a CONNECT request naming the socket's own remote address
 * and port. It then reads one reply of up to 512 bytes and accepts the tunnel only on a 200
 * status; otherwise it closes the socket and throws IOException.
 */
package cn.aldevia.sdk.core.java.mqtt;

import cn.aldevia.sdk.common.ByteUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class HttpTunnelSocket  extends Socket {
    private int timeout;

    public HttpTunnelSocket(String host, int port, int timeout) throws IOException {
        super(host, port);
        setTimeout(timeout);

    }

    public HttpTunnelSocket(InetAddress address, int port, int timeout) throws IOException {
        super(address, port);
        setTimeout(timeout);
    }

    public HttpTunnelSocket(String host, int port, InetAddress localAddr, int localPort, int timeout) throws IOException {
        super(host, port, localAddr, localPort);
        setTimeout(timeout);
    }

    public HttpTunnelSocket(InetAddress address, int port, InetAddress localAddr, int localPort, int timeout) throws IOException {
        super(address, port, localAddr, localPort);
        setTimeout(timeout);
    }



    @Override
    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        super.connect(endpoint, timeout);
        handshake();
    }

    /**
     * Runs after super.connect, so getInetAddress and getPort already give the peer named in the
     * request. Only the first read is checked, so a reply split across TCP segments is judged on
     * the bytes that arrived first.
     */
    private void handshake() throws IOException {
        BufferedOutputStream bo;
        bo = new BufferedOutputStream(getOutputStream());
        BufferedInputStream bi = new BufferedInputStream(getInputStream());
        byte[] requestByte = buildConnectRequest().getBytes();
        bo.write(requestByte);
        bo.flush();
        byte[] responseByte = new byte[512];
        int read = bi.read(responseByte);
        responseByte = ByteUtil.sliceByteArray(responseByte, 0, read);
        if (read != -1) { //connect success if the response is HTTP 200, else close and fail
            String response = new String(responseByte);
            // Success means the reply starts with "http" or "HTTP" and its status line has code 200.
            // On failure the socket is closed before the exception is thrown.
            if ((response.startsWith("http") || response.startsWith("HTTP")) && isStatus200(response)) {

            } else {
                close();
                throw new IOException("connect http tunnel fail:" + response);
            }
        } else {
            close();
            throw new IOException("connect http tunnel fail:" + "read = -1");
        }

    }

    public void setTimeout(int timeout){
        this.timeout = timeout;
    }

    public int getTimeout(){
        return timeout;
    }

    /**
     * Takes the first line, splits it on runs of spaces and checks the second token; "HTTP/1.1 200
     * Connection established" gives "200" and true.
     */
    private static boolean isStatus200(String response) {
        String[] parts = response.split("\r?\n", 2)[0].trim().split(" +");
        return parts.length > 1 && "200".equals(parts[1]);
    }
    private String buildConnectRequest() {
        String link = getInetAddress().getHostAddress() + ":" + getPort();
        String timeout = getInetAddress().getHostAddress() + ":" + getTimeout();
        StringBuilder httpRequest = new StringBuilder();
        String CRLF = "\r\n";
        httpRequest.append("CONNECT " + link + " HTTP/1.1" + CRLF);
        httpRequest.append("Host: " + link + CRLF);
        httpRequest.append(CRLF);
        return httpRequest.toString();
    }
}
