/*
 * Starts a broker process on a free loopback port, waits until it accepts connections, sets the
 * system properties, then connects a recorder client whose callback queues each topic and payload
 * pair under the lock of the messages list. next() takes from that same queue while waiting on the
 * lock, and publish() sends through the recorder. The constructor must finish before any other
 * method is used, and the recorder keeps recording for the life of the object.
 */
package cn.aldevia.mqtt;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Test support: Debian's mosquitto on 127.0.0.1 at a free port, and a client that records every
 * "$xlink/#" message. It points the SDK at the broker through the system properties it reads.
 */
public class TestBroker {

  public final int port;
  private final Process process;
  public final MqttClient recorder;
  private final List<String[]> messages = new ArrayList<>();

  public TestBroker(String edgeInsId, String processName) throws Exception {
    // Port 0 makes the system choose a free port; the socket is closed at once so the broker can
    // bind that number.
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    File conf = File.createTempFile("mosquitto", ".conf");
    conf.deleteOnExit();
    Files.write(conf.toPath(), ("listener " + port + " 127.0.0.1\nallow_anonymous true\n")
        .getBytes(StandardCharsets.UTF_8));
    process = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
    // Polls every 50 ms until a connection succeeds; the 102nd failure (i = 101, after about 5
    // seconds of sleeps) rethrows the last connection error.
    for (int i = 0; ; i++) {
      try (Socket ignored = new Socket("127.0.0.1", port)) {
        break;
      } catch (Exception e) {
        if (i > 100) {
          throw e;
        }
        Thread.sleep(50);
      }
    }
    System.setProperty(MqttConstants.HOST_KEY, "127.0.0.1");
    System.setProperty(MqttConstants.PORT_KEY, String.valueOf(port));
    System.setProperty(MqttConstants.EDGE_INST_ID_KEY, edgeInsId);
    System.setProperty(MqttConstants.PROCESS_NAME, processName);
    recorder = client("recorder");
    // QoS 1 on every topic under $xlink; notifyAll under the same lock wakes a next() call that is
    // waiting for this message.
    recorder.subscribe("$xlink/#", 1, (topic, message) -> {
      synchronized (messages) {
        messages.add(new String[] {topic, new String(message.getPayload(), StandardCharsets.UTF_8)});
        messages.notifyAll();
      }
    });
  }

  public MqttClient client(String clientId) throws MqttException {
    MqttClient client = new MqttClient("tcp://127.0.0.1:" + port, clientId, new MemoryPersistence());
    client.connect(new MqttConnectOptions());
    return client;
  }

  public void publish(String topic, String payload) throws MqttException {
    // Not retained. A topic matching $xlink/# is also delivered back to the recorder, so the sent
    // message itself is queued.
    recorder.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
  }

  /**
   * Takes the payload of the first recorded message on this topic, waiting up to the timeout;
   * null if none came. Messages on other topics stay for later calls.
   */
  public String next(String topic, long millis) throws InterruptedException {
    long end = System.currentTimeMillis() + millis;
    synchronized (messages) {
      // left is recomputed from a fixed deadline after each wake, so an unrelated message does not
      // extend the wait: with 1500 ms, a wake at 400 ms leaves 1100.
      for (long left = millis; ; left = end - System.currentTimeMillis()) {
        for (Iterator<String[]> it = messages.iterator(); it.hasNext(); ) {
          String[] message = it.next();
          if (message[0].equals(topic)) {
            it.remove();
            return message[1];
          }
        }
        // Tested after the scan, so a match already queued is returned even when millis is zero.
        if (left <= 0) {
          return null;
        }
        messages.wait(left);
      }
    }
  }
}
