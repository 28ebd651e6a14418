/*
 * Singleton facade that publishes device events, attributes, online or offline state and
 * keep-alives over the shared MQTT client, and dispatches cloud service invocations to registered
 * callbacks. The first getInstance runs init, which forces MqttClientHolder to connect, adds a
 * shutdown hook and starts the keep-alive loop. Callbacks live in a concurrent map keyed by
 * service name. Registering the first callback for a name subscribes its invoke topic with
 * MessageArrived as listener, and that listener later calls invokeService, which publishes the
 * outcome on the matching result topic. PushCallback calls reSub after reconnecting to rebuild
 * every subscription from the map's keys.
 */
package cn.aldevia.sdk;

import cn.aldevia.mqtt.MessageArrived;
import cn.aldevia.mqtt.MqttClientHolder;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SDK {

  private static final Logger log = LoggerFactory.getLogger(SDK.class);

  /**
   * The keys are exactly the subscribed services. The map is written by application threads and
   * read from the invoke pool and the reconnect path.
   */
  private Map<String, ServiceInvokeCallBack> serviceInvokeCallBacks = Maps.newConcurrentMap();

  /**
   * Seconds advertised in the keep-alive payload. The loop sends every 180 - 60 = 120 s, so a new
   * message arrives 60 s before the advertised interval runs out.
   */
  private static final int KEEP_ALIVE_TIME = 180;

  /**
   * Created eagerly, so loading SDK runs init and connects; a connection failure surfaces as a
   * class initialisation failure.
   */
  private static SDK sdk = new SDK();

  public static SDK getInstance() {
    return sdk;
  }

  private void init() {
    MqttClient mqttClient = MqttClientHolder.getMqttClient();

    // Disconnects before closing because Paho's close expects a client that is no longer
    // connected.
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      try {
        mqttClient.disconnect();
        log.info("mqttclient Disconnected");
        mqttClient.close();
      } catch (MqttException e) {
        log.error("", e);
      }
    }));

    // Sends once right away, then on a fixed period. Errors such as publishing while disconnected
    // are logged so the loop keeps running, and an interrupt only shortens one wait.
    new Thread(() -> {
      while (true) {
        try {
          keepAlive();
        } catch (Exception e) {
          log.warn("", e);
        }
        try {
          // (180 - 60) * 1000 = 120000 ms.
          Thread.sleep((KEEP_ALIVE_TIME - 60) * 1000);
        } catch (InterruptedException e) {
          log.warn("", e);
        }
      }
    }).start();
  }

  private SDK() {
    init();
  }


  /**
   * 上报事件
   * @param productId 产品id
   * @param mac 设备mac地址
   * @param state 状态 取自SDKConstants中 ONLINE and OFFLINE
   * @param eventName 事件名称
   * @param eventContent 事件内容
   * @throws MqttException
   */
  public void pulishEvent(String productId, String mac, int state, String eventName, Map<String,Object> eventContent) throws MqttException {
    MqttClient mqttClient = MqttClientHolder.getMqttClient();
    // The ptp id is resolved on every call, so a later edge_ptp_id system property takes effect
    // without a restart.
    String eventTopic = SDKConstants.getEventTopic(SDKConstants.getPtpId(), eventName);

    JSONObject deviceObj = new JSONObject();
    deviceObj.put("mac",mac);
    deviceObj.put("product_id", productId);
    deviceObj.put("state",state);

    JSONObject eventObj = new JSONObject();
    eventObj.put("v", SDKConstants.DEFAULT_THING_VERSION);
    eventObj.put("time", System.currentTimeMillis());
    eventObj.put("extra",eventContent);
    // Body shape:
    // {"devices":[{"mac":..,"product_id":..,"state":1,"event":{"v":"2","time":ms,"extra":{...}}}]},
    // one device per message.
    deviceObj.put("event", eventObj);

    JSONObject param = new JSONObject();
    param.put("devices", Lists.newArrayList(deviceObj));

    MqttMessage mqttMessage = null;
    try {
      // UTF-8 is always supported by the JVM, so this catch only satisfies the checked signature.
      mqttMessage = new MqttMessage(param.toJSONString().getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    // QoS 0 gives no delivery guarantee. publish throws MqttException if the client is not
    // connected.
    mqttMessage.setQos(0);
    mqttClient.publish(eventTopic, mqttMessage);
  }

  /**
   * 上报事件
   * @param productId 产品id
   * @param mac 设备mac地址
   * @param eventName 事件名称
   * @param eventContent 事件内容
   * @throws MqttException
   */
  public void pulishEvent(String productId, String mac, String eventName, Map<String,Object> eventContent) throws MqttException{
    // Defaults the state to ONLINE, that is 1.
    pulishEvent(productId, mac, SDKConstants.ONLINE, eventName, eventContent);
  }

  /**
   * Publishes {"interval":180} on the keep-alive topic. The init loop calls it, and callers may
   * also send one directly.
   */
  public void keepAlive() throws MqttException {
    MqttClient mqttClient = MqttClientHolder.getMqttClient();
    String topic = SDKConstants.getKeepAliveTopic(SDKConstants.getPtpId());
    JSONObject params = new JSONObject();
    params.put("interval", KEEP_ALIVE_TIME);

    MqttMessage mqttMessage = null;
    try {
      mqttMessage = new MqttMessage(params.toJSONString().getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    mqttMessage.setQos(0);
    mqttClient.publish(topic, mqttMessage);
  }

  /**
   * 上报属性
   * @param productId 产品id
   * @param mac 设备mac地址
   * @param state 状态 取自SDKConstants中 ONLINE and OFFLINE
   * @param eventContent key-value 值到属性名，属性值
   * @throws MqttException
   */
  public void pulishAttr(String productId, String mac, int state, Map<String,Object> eventContent) throws MqttException{
    // With a null name, fastjson's default serialisation leaves the name key out of the body.
    pulishAttr(productId, mac, null, state, eventContent);
  }

  /**
   * 上报属性
   * @param productId 产品id
   * @param mac 设备mac地址
   * @param name 设备名称
   * @param state 状态 取自SDKConstants中 ONLINE and OFFLINE
   * @param eventContent key-value 值到属性名，属性值
   * @throws MqttException
   */
  public void pulishAttr(String productId, String mac, String name, int state, Map<String,Object> eventContent) throws MqttException {
    MqttClient mqttClient = MqttClientHolder.getMqttClient();
    String eventTopic = SDKConstants.getAttrTopic(SDKConstants.getPtpId());

    JSONObject deviceObj = new JSONObject();
    deviceObj.put("mac",mac);
    deviceObj.put("product_id",productId);
    deviceObj.put("state",state);
    deviceObj.put("name",name);


    JSONObject eventObj = new JSONObject();
    eventObj.put("v", SDKConstants.DEFAULT_THING_VERSION);
    eventObj.put("time",System.currentTimeMillis());
    eventObj.put("extra",eventContent);
    // Same shape as an event, but under the attribute key and sent to a topic with no event name
    // in it.
    deviceObj.put("attribute", eventObj);

    JSONObject param = new JSONObject();
    param.put("devices",Lists.newArrayList(deviceObj));

    MqttMessage mqttMessage = null;
    try {
      mqttMessage = new MqttMessage(param.toJSONString().getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
    mqttMessage.setQos(0);
    mqttClient.publish(eventTopic, mqttMessage);
  }

  /**
   * 上报属性
   * @param productId 产品id
   * @param mac 设备mac地址
   * @param eventContent key-value 值到属性名，属性值
   * @throws MqttException
   */
  public void pulishAttr(String productId, String mac, Map<String,Object> eventContent) throws MqttException{
    pulishAttr(productId, mac, null, SDKConstants.ONLINE, eventContent);
  }

  /**
   * 上报属性
   * @param productId 产品id
   * @param mac 设备mac地址
   * @param name 设备名
   * @param eventContent key-value 值到属性名，属性值
   * @throws MqttException
   */
  public void pulishAttr(String productId, String mac, String name, Map<String,Object> eventContent) throws MqttException{
    pulishAttr(productId, mac, name, SDKConstants.ONLINE, eventContent);
  }

  /**
   * 设备上线
   * @param productId
   * @param mac
   * @throws MqttException
   */
  public void deviceOnline(String productId, String mac) throws  MqttException{
    // Online and offline are attribute reports with an empty extra map, which differ only in state
    // 1 or 0.
    pulishAttr(productId, mac, null, SDKConstants.ONLINE, Maps.newHashMap());
  }

  /**
   * 设备下线
   * @param productId
   * @param mac
   * @throws MqttException
   */
  public void deviceOffline(String productId, String mac) throws MqttException{
    pulishAttr(productId, mac, null, SDKConstants.OFFLINE, Maps.newHashMap());
  }

  /**
   * 设置获取设备属性的回调函数
   * @param getAttrCallBack
   * @throws MqttException
   */
  @Deprecated
  private void setGetAttrCallBack(GetAttrCallBack getAttrCallBack) throws MqttException {
    addServiceInvokeCallBack(SDKConstants.ATTR_GET_SERVICE, getAttrCallBack);
  }

  @Deprecated
  private void removeGetAttrCallBack() throws MqttException {
    removeServiceInvokeCallBack(SDKConstants.ATTR_GET_SERVICE);
  }

  /**
   * 设置设置设备属性的回调函数
   * @param setAttrCallBack
   * @throws MqttException
   */
  public void setSetAttrCallBack(SetAttrCallBack setAttrCallBack) throws MqttException {
    // Registers under ATTR_SET_SERVICE. Replacing an earlier callback keeps the existing
    // subscription.
    addServiceInvokeCallBack(SDKConstants.ATTR_SET_SERVICE, setAttrCallBack);
  }

  public void removeSetAttrCallBack() throws MqttException {
    removeServiceInvokeCallBack(SDKConstants.ATTR_SET_SERVICE);
  }

  /**
   * 添加服务的回调函数
   * @param serviceName 服务名称
   * @param serviceInvokeCallBack 回调函数
   * @throws MqttException
   */
  public void addServiceInvokeCallBack(String serviceName, ServiceInvokeCallBack serviceInvokeCallBack) throws MqttException {
    // Subscribes only for a name not yet in the map. If subscribing throws, nothing is stored, so
    // a retry subscribes again.
    if (!serviceInvokeCallBacks.containsKey(serviceName)){
      sub(serviceName);
    }
    serviceInvokeCallBacks.put(serviceName, serviceInvokeCallBack);
  }

  private void sub(String serviceName) throws MqttException {
    MqttClient mqttClient = MqttClientHolder.getMqttClient();
    // Uses QoS 1, and the MessageArrived listener sends these messages to its pool instead of
    // PushCallback.messageArrived.
    mqttClient.subscribe(SDKConstants.getServiceTopic(SDKConstants.getPtpId(), serviceName), 1,
        MessageArrived.getInstance());
  }

  /**
   * 移除服务的回调函数
   * @param serviceName
   * @throws MqttException
   */
  public void removeServiceInvokeCallBack(String serviceName) throws MqttException {
    // An unknown name does nothing. If unsubscribe throws, the entry stays, so reSub would
    // subscribe it again on reconnect.
    if (serviceInvokeCallBacks.containsKey(serviceName)){
      MqttClient mqttClient = MqttClientHolder.getMqttClient();
      mqttClient.unsubscribe(SDKConstants.getServiceTopic(SDKConstants.getPtpId(), serviceName));
      serviceInvokeCallBacks.remove(serviceName);
    }
  }

  /**
   * 获取某个服务名称的回调函数
   * @param serviceName 服务名称
   * @return 回调函数
   */
  public ServiceInvokeCallBack getServiceInvokeCallBack(String serviceName) {
    return serviceInvokeCallBacks.get(serviceName);
  }

  /**
   * 云端调用服务的处理方法
   * @param msgId 消息id
   * @param productId 产品id
   * @param mac 设备mac地址
   * @param version
   * @param serviceName
   * @param input
   */
  public void invokeService(String msgId, String productId, String mac, String version, String serviceName, Map<String, Object> input) {
    ServiceInvokeCallBack serviceInvokeCallBack = getServiceInvokeCallBack(serviceName);

    // With no callback registered, nothing is published, so the cloud receives no result for this
    // msgId.
    if (Objects.isNull(serviceInvokeCallBack)) {
      return;
    }

    MqttClient mqttClient = MqttClientHolder.getMqttClient();

    // supplyAsync without an executor runs the callback on the common ForkJoinPool, so the
    // MessageArrived thread is released at once.
    CompletableFuture<Map<String, Object>> completableFuture = CompletableFuture.supplyAsync(() ->
        serviceInvokeCallBack.invokeService(productId, mac, serviceName, input));

    completableFuture.whenComplete(new BiConsumer<Map<String, Object>, Throwable>() {
      @Override
      public void accept(Map<String, Object> output, Throwable throwable) {
        // A callback that throws gives code "500" with a null output, which fastjson omits. Codes
        // are strings, not numbers.
        String code = "200";
        if (Objects.nonNull(throwable)) {
          log.error("",throwable);
          code = "500";
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("msg_id", msgId);
        jsonObject.put("mac", mac);
        jsonObject.put("product_id", productId);
        JSONObject serviceResult = new JSONObject();
        serviceResult.put("v", version);
        serviceResult.put("code", code);
        serviceResult.put("output", output);
        // Result shape:
        // {"msg_id":..,"mac":..,"product_id":..,"service_result":{"v":version,"code":"200","output":{...}}},
        // echoing the request's ids.
        jsonObject.put("service_result", serviceResult);

        String serviceResultTopic = SDKConstants.getServiceResultTopic(SDKConstants.getPtpId(), serviceName);
        try {
          // Uses MqttMessage's default QoS, unlike the reports. A failed publish is only logged,
          // and that result is lost.
          mqttClient.publish(serviceResultTopic, new MqttMessage(jsonObject.toJSONString().getBytes("UTF-8")));
        } catch (Exception e) {
          log.error("", e);
        }
      }
    });
  }

  /**
   * 重新订阅,重连时可调用
   */
  public void reSub() {
    // The first MqttException is rethrown wrapped and ends the loop, so later names stay
    // unsubscribed. PushCallback catches and logs it.
    serviceInvokeCallBacks.entrySet().stream().forEach(entry -> {
      String serviceName = entry.getKey();
      try {
        sub(serviceName);
      } catch (MqttException e) {
        throw new RuntimeException(e);
      }
    });
  }

  /**
   * 设置重连回调接口
   * @param reConnectCallBack
   */
  public void setReConnectCallBack(ReConnectCallBack reConnectCallBack){
    // Replaces any earlier hook. PushCallback reads the current one at each connection loss, so it
    // can be set at any time.
    MqttClientHolder.setReConnectCallBack(reConnectCallBack);
  }

}
