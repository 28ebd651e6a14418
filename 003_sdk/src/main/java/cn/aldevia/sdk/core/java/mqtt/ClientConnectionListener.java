/*
 * Callbacks for a ClientSession's connection state turning connected or disconnected.
 */
package cn.aldevia.sdk.core.java.mqtt;

/**
 * 'ClientSession' 连接状态改变监听器
 */
public interface ClientConnectionListener {
    void onClientConnected(ClientSession clientSession);

    void onClientDisconnected(ClientSession clientSession);
}
