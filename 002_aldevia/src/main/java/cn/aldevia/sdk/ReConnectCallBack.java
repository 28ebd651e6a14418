/*
 * Hook run on a separate thread after reconnecting and resubscribing.
 */
package cn.aldevia.sdk;

public interface ReConnectCallBack {

  /**
   * 重新连接回调
   */
  void reconnect();

}
