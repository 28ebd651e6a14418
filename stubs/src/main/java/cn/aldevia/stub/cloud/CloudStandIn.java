// Plain stand-in of the vendor's cloud for tests and the example: starts its REST API and its MQTT side.
package cn.aldevia.stub.cloud;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * The stand-in cloud: the REST API on 127.0.0.1 and a client of the MQTT broker that answers the
 * app's cloud requests, over one store seeded from a JSON file (default: the resource
 * cloud-seed.json). Settings, as arguments {@code name=value} or system properties
 * {@code cloud.<name>}: httpPort (8080; 0 picks a free port), mqttHost (127.0.0.1), mqttPort
 * (1883), seed (a file path), tokenTtl (access token lifetime in seconds, else the seed's).
 * In-process: {@code new CloudStandIn(...).start()}, then {@link #stop()}.
 */
public class CloudStandIn {
    private final CloudStore store;
    private final CloudHttp http;
    private final CloudMqtt mqtt;

    public CloudStandIn(int httpPort, String mqttHost, int mqttPort, String seedJson) throws IOException, MqttException {
        store = new CloudStore(seedJson);
        http = new CloudHttp(store, httpPort);
        mqtt = new CloudMqtt(store, mqttHost, mqttPort);
    }

    /** The stand-in on the default seed. */
    public CloudStandIn(int httpPort, String mqttHost, int mqttPort) throws IOException, MqttException {
        this(httpPort, mqttHost, mqttPort, defaultSeed());
    }

    public static String defaultSeed() throws IOException {
        try (InputStream in = CloudStandIn.class.getResourceAsStream("/cloud-seed.json")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Connects to the broker (it must be up) and opens the REST API. */
    public CloudStandIn start() throws MqttException {
        mqtt.start();
        http.start();
        return this;
    }

    public void stop() {
        http.stop();
        try {
            mqtt.stop();
        } catch (MqttException e) {
            System.err.println("cloud stand-in: stop: " + e);
        }
    }

    public int httpPort() {
        return http.port();
    }

    public CloudStore store() {
        return store;
    }

    /** Access tokens live this many seconds from now on. */
    public void setTokenTtl(long seconds) {
        store.setTokenTtl(seconds);
    }

    /** Sends the "$e" single sign-on kick-off for the user. */
    public void kickOff(int uid) {
        mqtt.kickOff(uid);
    }

    /** Sets the device online or offline; a change is pushed on "$y/{device}". */
    public void setOnline(int deviceId, boolean online) {
        if (store.setOnline(deviceId, online)) {
            mqtt.pushOnline(deviceId, online);
        }
    }

    /** Sends an event notify to the user on "$d/{user}". */
    public void notifyEvent(int uid, int fromType, int fromId, int msgType, byte[] payload) {
        mqtt.notifyEvent(uid, fromType, fromId, msgType, payload);
    }

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            int eq = arg.indexOf('=');
            if (eq > 0) {
                System.setProperty("cloud." + arg.substring(0, eq), arg.substring(eq + 1));
            }
        }
        String seed = System.getProperty("cloud.seed");
        CloudStandIn cloud = new CloudStandIn(Integer.getInteger("cloud.httpPort", 8080), System.getProperty("cloud.mqttHost", "127.0.0.1"),
                Integer.getInteger("cloud.mqttPort", 1883), seed == null ? defaultSeed() : Files.readString(Path.of(seed)));
        if (System.getProperty("cloud.tokenTtl") != null) {
            cloud.setTokenTtl(Long.getLong("cloud.tokenTtl"));
        }
        cloud.start();
        Runtime.getRuntime().addShutdownHook(new Thread(cloud::stop));
        System.out.println("cloud stand-in: REST http://127.0.0.1:" + cloud.httpPort() + "/v2/, MQTT broker "
                + System.getProperty("cloud.mqttHost", "127.0.0.1") + ":" + Integer.getInteger("cloud.mqttPort", 1883));
        Thread.currentThread().join();
    }
}
