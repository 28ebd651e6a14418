/*
 * Listens on every service-invoke subscription and moves each message off the MQTT client's thread
 * onto a fixed pool of daemon threads. Each task decodes the UTF-8 JSON payload, reads the message
 * id, device fields and service block, takes the service name from the topic, and passes all of it
 * to SDK.invokeService, which runs the registered callback and publishes the result.
 */
package cn.aldevia.mqtt;

import cn.aldevia.sdk.SDK;
import cn.aldevia.sdk.SDKConstants;

import com.alibaba.fastjson.JSONObject;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.paho.client.mqttv3.IMqttMessageListener;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageArrived implements IMqttMessageListener {

  private static final Logger log = LoggerFactory
      .getLogger(MessageArrived.class);

  /**
   * SDK subscribes every invoke topic with this one instance, so all invocations share one pool.
   */
  private static MessageArrived messageArrived = new MessageArrived();

  public static MessageArrived getInstance() {
    return messageArrived;
  }

  private Pattern pattern = Pattern.compile(SDKConstants.SERVICE_INVOKE_TOPIC_REGEX);


  /**
   * Size is twice the processor count plus one, so 4 cores give 9 threads; daemon threads do not
   * keep the JVM alive at exit.
   */
  private ExecutorService executorService = Executors.newFixedThreadPool(
      Runtime.getRuntime().availableProcessors() * 2 + 1,
      new ThreadFactoryBuilder().setDaemon(true).setNameFormat("invoke-service-%s").build());

  public  MessageArrived() {
    //do nothing
  }

  public void messageArrived(String topic, MqttMessage message) throws Exception {

    executorService.submit(() -> {
      try {
        byte[] payload = message.getPayload();
        String content = new String(payload, "UTF-8");
        log.info("topic {}, content {}", topic, content);
        // A payload that is not JSON, or that lacks the service object, throws before the topic is
        // checked, and the catch below only logs it.
        JSONObject jsonObject = JSONObject.parseObject(content);
        String msgId = jsonObject.getString("msg_id");
        String mac = jsonObject.getString("mac");
        String productId = jsonObject.getString("product_id");
        JSONObject service = jsonObject.getJSONObject("service");
        String version = service.getString("v");
        JSONObject input = service.getJSONObject("input");

        Matcher matcher = pattern.matcher(topic);
        String serviceName = null;
        // Group 2 is the service segment: for the topic getServiceTopic builds with name S it is
        // S. A topic that does not match leaves it null, and the message is dropped.
        if (matcher.matches()) {
          serviceName = matcher.group(2);
        }

        if (StringUtils.isEmpty(serviceName)) {
          log.warn("topic {} has not service name", topic);
          return;
        }
        SDK.getInstance().invokeService(msgId, productId, mac, version, serviceName, input);
      } catch (Exception e) {
        log.error("", e);
      }
    });
  }

}
