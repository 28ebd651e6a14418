/*
 * Builds and connects the single process-wide MQTT client once, when the class is first used, from
 * environment variables with system-property fallbacks. connect() reuses the same static options,
 * and PushCallback calls it in its reconnect loop. The shared reference lets a reconnect hook set
 * later still reach the callback installed here. A missing setting or a failed first connect
 * throws from the static block, so the class fails to initialise.
 */
package cn.aldevia.mqtt;

import cn.aldevia.sdk.ReConnectCallBack;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttClientHolder {

  private static MqttClient mqttClient;

  private static MqttConnectOptions options;

  /**
   * Shared with PushCallback, which reads it after each connection loss.
   */
  private static AtomicReference<ReConnectCallBack> reference = new AtomicReference<>();

  private static volatile String ptpId;

  static {
    String edgeInsId = System.getenv("X_AppInsId");
    String host = StringUtils.defaultIfEmpty(System.getenv(MqttConstants.HOST_KEY), System.getProperty(MqttConstants.HOST_KEY));
    String port = StringUtils.defaultIfEmpty(System.getenv(MqttConstants.PORT_KEY), System.getProperty(MqttConstants.PORT_KEY));
    String envProcessName = System.getenv(MqttConstants.ENV_PROCESS_NAME);
    String processName = null;
    // The chosen process name is also the login user name and the tail of ptpId.
    if (StringUtils.isNotEmpty(edgeInsId)) {
      processName = edgeInsId;
    } else if (StringUtils.isNotEmpty(envProcessName)) {
      processName = envProcessName;
    } else {
      processName = System.getProperty(MqttConstants.PROCESS_NAME);
    }

    Validate.notEmpty(host);
    Validate.notEmpty(port);
    Validate.notEmpty(processName);

    String broker = "tcp://" + host +":" + port;

    String instId = StringUtils.defaultIfEmpty(System.getenv(MqttConstants.EDGE_INST_ID_KEY), System.getProperty(MqttConstants.EDGE_INST_ID_KEY));
    // With X_EdgeInsId "e1" and process "p", this gives "ptp_e1_p". If neither the env var nor
    // the system property of that name is set it reads "ptp_null_p".
    ptpId = "ptp_" + instId + "_" + processName;

    // A fresh 32-character id on each start. With clean session set below, the broker keeps no
    // subscriptions across connects, which is why SDK.reSub runs after a reconnect.
    String clientId = UUID.randomUUID().toString().replace("-","");

    try {
      mqttClient = new MqttClient(broker, clientId, new MemoryPersistence());
    } catch (MqttException e) {
        throw new RuntimeException(e);
    }

    options = new MqttConnectOptions();
    options.setCleanSession(true);
    options.setUserName(processName);
    options.setPassword(MqttConstants.PWD.toCharArray());
    // In seconds: 10 to connect and 300 between keep-alive pings.
    options.setConnectionTimeout(10);
    options.setMaxInflight(100000);
    options.setKeepAliveInterval(300);

    mqttClient.setCallback(new PushCallback(reference));

    connect();
  }

  public static String getPtpId() {
    return ptpId;
  }

  public static MqttClient getMqttClient() {
    return mqttClient;
  }

  public static void setReConnectCallBack(ReConnectCallBack reConnectCallBack) {
    reference.set(reConnectCallBack);
  }

  public static void connect() {
    try {
      mqttClient.connect(options);
    } catch (MqttException e) {
      throw new RuntimeException(e);
    }
  }


}
