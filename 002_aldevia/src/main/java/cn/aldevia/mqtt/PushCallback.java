/*
 * Client-wide Paho callback that restores lost connections itself, because the options set in
 * MqttClientHolder do not enable automatic reconnect. After reconnecting it restores every service
 * subscription through SDK.reSub, then runs the application's reconnect hook on a private single
 * thread.
 */
package cn.aldevia.mqtt;

import cn.aldevia.sdk.ReConnectCallBack;
import cn.aldevia.sdk.SDK;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushCallback implements MqttCallbackExtended {

  private static final Logger log = LoggerFactory.getLogger(PushCallback.class);

  private AtomicReference<ReConnectCallBack> reference;

  /**
   * Keeps the user hook off the thread that runs connectionLost.
   */
  private ExecutorService executorService = Executors.newSingleThreadExecutor();

  public PushCallback(AtomicReference<ReConnectCallBack> reference) {
    this.reference = reference;
  }

  public void connectComplete(boolean reconnect, String serverURI) {
    log.info("connectComplete reconnect {} serviceURI {}", reconnect, serverURI);
  }

  public void connectionLost(Throwable cause) {
    log.info("connectionLost {}", Objects.nonNull(cause) ? cause.getMessage() : "null");
    int times = 1;
    // Blocks the calling thread until the client is connected. Each failed attempt waits 10 s, so
    // attempt 3 starts about 20 s after the first.
    while (!MqttClientHolder.getMqttClient().isConnected()) {
      try {
        log.info("重新连接, 第" + (times ++) + "次");
        MqttClientHolder.connect();
        log.info("重连成功");
      } catch (Exception e) {
        log.warn("重连失败, msg:" + e.getMessage());
        try {
          TimeUnit.SECONDS.sleep(10);
        } catch (InterruptedException e1) {
          log.warn("", e1);
        }
      }
    }
    // Runs after the loop because a clean session drops subscriptions. A failure is logged, and
    // the hook still runs.
    try {
      SDK.getInstance().reSub();
    } catch (Exception e) {
      log.error("", e);
    }
    ReConnectCallBack reConnectCallBack = reference.get();
    if (Objects.nonNull(reference) && Objects.nonNull(reConnectCallBack)) {
      executorService.submit(reConnectCallBack::reconnect);
    }
  }

  /**
   * Only messages without their own subscription listener arrive here; service invokes go to
   * MessageArrived.
   */
  public void messageArrived(String topic, MqttMessage message) throws Exception {
    log.info("messageArrived");
  }

  public void deliveryComplete(IMqttDeliveryToken token) {
    log.info("deliveryComplete");
  }
}
