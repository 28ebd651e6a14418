/*
 * Runs one broker and one SDK instance for all tests: start() connects the SDK, waits for its
 * keepalive, then runs SDKTest's main to register its service callbacks. invoke publishes a
 * service call on the SDK's service topic and waits 1.5 s for a reply on that topic plus /result,
 * giving null when none comes. Callbacks added or removed in one test stay for the tests after it.
 */
package cn.aldevia.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cn.aldevia.mqtt.MessageArrived;
import cn.aldevia.mqtt.TestBroker;
import cn.aldevia.test.SDKTest;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** SDKTest's program and the service invocation rules of the SDK, against mosquitto. */
class SDKJobsTest {

  private static TestBroker broker;

  @BeforeAll
  static void start() throws Exception {
    // The edge instance and process names make up the ptp id, which appears in topics as
    // ptp_e2_sdk-jobs.
    broker = new TestBroker("e2", "sdk-jobs");
    // The SDK connects before SDKTest's main sets its own (remote) host, so that host stays unused.
    SDK.getInstance();
    // A keepalive with interval 180 on the test broker shows the SDK is connected there before
    // main runs.
    assertEquals("{\"interval\":180}", broker.next("$xlink/ptp/ptp_e2_sdk-jobs/ptp_keepalive", 5000));
    SDKTest.main(new String[0]);
  }

  private static String invoke(String service, String msgId) throws Exception {
    String topic = SDKConstants.getServiceTopic(SDKConstants.getPtpId(), service);
    broker.publish(topic, "{\"msg_id\":\"" + msgId + "\",\"mac\":\"m1\",\"product_id\":\"p1\","
        + "\"service\":{\"v\":\"2\",\"input\":{\"on\":1}}}");
    return broker.next(topic + "/result", 1500);
  }

  @Test
  void sdkTestCallbacksAnswerAndRemovingOneUnsubscribesIt() throws Exception {
    // remote_gate_control is registered by SDKTest's main; the reply echoes msg_id and carries
    // code 200.
    JSONObject result = JSONObject.parseObject(invoke("remote_gate_control", "a1"));
    assertEquals("a1", result.getString("msg_id"));
    assertEquals("200", result.getJSONObject("service_result").getString("code"));

    result = JSONObject.parseObject(invoke(SDKConstants.ATTR_SET_SERVICE, "a2"));
    assertEquals("{}", result.getJSONObject("service_result").getString("output"));

    SDK.getInstance().removeSetAttrCallBack();
    // After removal the call gets no reply at all within the timeout.
    assertNull(invoke(SDKConstants.ATTR_SET_SERVICE, "a3"));
  }

  @Test
  void throwingCallbackGives500AndUnknownServicesGetNoResult() throws Exception {
    SDK.getInstance().addServiceInvokeCallBack("broken", (productId, mac, name, params) -> {
      throw new IllegalStateException("broken");
    });
    JSONObject result = JSONObject.parseObject(invoke("broken", "b1"));
    // An exception thrown in the callback is answered with code 500.
    assertEquals("500", result.getJSONObject("service_result").getString("code"));

    assertNull(invoke("unregistered", "b2"));

    // A callback under the empty name is never reached: a topic without a service name is dropped.
    SDK.getInstance().addServiceInvokeCallBack("", (productId, mac, name, params) -> null);
    String noName = SDKConstants.getServiceTopic(SDKConstants.getPtpId(), "");
    // Fed straight into the SDK's message handler rather than through the broker; then the result
    // topic is watched.
    MessageArrived.getInstance().messageArrived(noName, new MqttMessage(
        "{\"msg_id\":\"b3\",\"service\":{\"v\":\"2\",\"input\":{}}}".getBytes(StandardCharsets.UTF_8)));
    assertNull(broker.next(noName + "/result", 1000));
  }
}
