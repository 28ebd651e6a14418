/*
 * Runs the door controller through its own main against a local test broker and checks, in a fixed
 * order, what it publishes on one device's topics. The broker and the application are started once
 * and shared by all three tests. The first test reads the start-up messages. The second forces a
 * reconnect and checks the device comes back online. The third takes the device offline. The order
 * matters because each test reads the next messages after the previous test's.
 */
package cn.aldevia.sdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import cn.aldevia.mqtt.MqttClientHolder;
import cn.aldevia.mqtt.TestBroker;
import cn.aldevia.sdk.service.impl.DeviceServiceImpl;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The door controller started as its main starts it, against mosquitto on 127.0.0.1. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DoorApplicationTest {

  /**
   * The attribute and open-service topics below are built on this per-device prefix.
   */
  private static final String PTP = "$xlink/ptp/ptp_e1_sdk-test-ptp";
  private static final String ATTR = PTP + "/device/thing/publish_attribute";
  private static final String OPEN = PTP + "/device/thing/service/open/invoke";

  private static TestBroker broker;

  @BeforeAll
  static void start() throws Exception {
    // The broker is created before main so the SDK has something to connect to when it starts.
    broker = new TestBroker("e1", "unused");
    DoorApplication.main(new String[0]);
  }

  private static JSONObject device(String payload) {
    // A null payload fails with an assertion here instead of failing later while parsing.
    assertNotNull(payload);
    return JSONObject.parseObject(payload).getJSONArray("devices").getJSONObject(0);
  }

  /**
   * Publishes an open invocation under the given msg_id, then expects a reply on the invoke topic
   * plus "/result" within 5 s, with code "200" and the success message.
   */
  private static void assertOpenAnswered(String msgId) throws Exception {
    broker.publish(OPEN, "{\"msg_id\":\"" + msgId + "\",\"mac\":\"ABCDEFG\",\"product_id\":\"p\","
        + "\"service\":{\"v\":\"2\",\"input\":{}}}");
    JSONObject result = JSONObject.parseObject(broker.next(OPEN + "/result", 5000))
        .getJSONObject("service_result");
    assertEquals("200", result.getString("code"));
    assertEquals("open door success...", result.getJSONObject("output").getString("message"));
  }

  @Test
  @Order(1)
  void startGoesOnlineReportsAttributesAndAlertAndAnswersOpen() throws Exception {
    assertEquals("{\"interval\":180}", broker.next(PTP + "/ptp_keepalive", 5000));
    // The first attribute report announces the online state with an empty extra; the second one
    // carries the actual attributes.
    JSONObject online = device(broker.next(ATTR, 5000));
    assertEquals(SDKConstants.ONLINE, online.getIntValue("state"));
    assertEquals("{}", online.getJSONObject("attribute").getString("extra"));
    JSONObject attributes = device(broker.next(ATTR, 5000)).getJSONObject("attribute")
        .getJSONObject("extra");
    assertEquals(1, attributes.getIntValue("status"));
    assertEquals(0, attributes.getIntValue("controller_state"));
    JSONObject alert = device(broker.next(PTP + "/device/thing/event/alert/report", 5000));
    assertEquals(1, alert.getJSONObject("event").getJSONObject("extra").getIntValue("code"));
    assertOpenAnswered("o1");
  }

  @Test
  @Order(2)
  void lostConnectionReconnectsResubscribesAndGoesOnlineAgain() throws Exception {
    // A second client under the same id makes the broker drop the SDK's connection.
    broker.client(MqttClientHolder.getMqttClient().getClientId()).disconnectForcibly(100, 100);
    // The 20 s limit leaves time for the SDK to reconnect and publish its online state again.
    assertEquals(SDKConstants.ONLINE, device(broker.next(ATTR, 20000)).getIntValue("state"));
    // A reply to the open service shows the SDK subscribed again after reconnecting.
    assertOpenAnswered("o2");
  }

  @Test
  @Order(3)
  void deviceOffLinePublishesStateZero() throws Exception {
    // A fresh service instance is enough, because the offline report goes out through the shared
    // MQTT client.
    new DeviceServiceImpl().deviceOffLine();
    assertEquals(SDKConstants.OFFLINE, device(broker.next(ATTR, 5000)).getIntValue("state"));
  }
}
