/*
 * Runs the SDK's LAN tasks end to end. The @BeforeAll step builds a network namespace with
 * netns.sh, starts three DeviceStandIn JVMs in it with fixed MACs and IPs, starts CloudHosts, then
 * initializes XLinkSDK with listeners feeding two queues and logs a user in. In @Order, the tests
 * scan, add and pair the third device, cycle its local link, move a ticket and data points over
 * that link, watch the second device drop, call XLinkCoreSDK directly through core, and pair the
 * first device as a shared one using a ticket from the cloud. State carries from test to test
 * through lamp, scanned and the device processes. The last test decodes a raw push without the
 * SDK.
 */
package cn.aldevia.sdk.v5;

import static cn.aldevia.sdk.v5.CloudHosts.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.aldevia.restful.XLinkRestfulEnum;
import cn.aldevia.sdk.common.BaseLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.XLinkCoreSDK;
import cn.aldevia.sdk.core.java.model.codec.ExtendedDataCodec;
import cn.aldevia.sdk.core.java.model.local.BitFlagsPacket;
import cn.aldevia.sdk.core.model.DataPointValueType;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.model.XLinkCoreOpenLocalSessionResult;
import cn.aldevia.sdk.core.model.XLinkCorePairingOpt;
import cn.aldevia.sdk.core.model.XLinkCorePairingResult;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.listener.XLinkDeviceStateListener;
import cn.aldevia.sdk.v5.listener.XLinkScanDeviceListener;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.connection.XLinkGetTicketTask;
import cn.aldevia.sdk.v5.module.connection.XLinkScanDeviceTask;
import cn.aldevia.sdk.v5.module.datapoint.XLinkGetDataPointTask;
import cn.aldevia.sdk.v5.module.datapoint.XLinkProbeDataPointTask;
import cn.aldevia.sdk.v5.module.datapoint.XLinkSetDataPointTask;
import cn.aldevia.sdk.v5.module.http.XLinkSyncDeviceListTask;
import cn.aldevia.sdk.v5.module.http.XLinkUserAuthorizeTask;
import cn.aldevia.sdk.v5.module.main.ProtocolException;
import cn.aldevia.sdk.v5.module.main.XLinkConfig;
import cn.aldevia.sdk.v5.module.main.XLinkErrorCode;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;
import cn.aldevia.sdk.v5.module.subscription.XLinkAddDeviceTask;
import cn.aldevia.stub.device.DeviceStandIn;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The SDK's local jobs through XLinkSDK as an app runs them: three device stand-ins in the
 * network namespace of stubs/netns.sh (root, iproute2), discovery pointed at its broadcast
 * address, mosquitto and the cloud stand-in for login and the cloud subscribe. Tests run in order;
 * each leaves the state the next one needs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class LocalJobsTest {
    /**
     * Product id of the devices ending 0001 and 0003, as test 1 expects. The device ending 0002
     * belongs to the product scanned in test 5.
     */
    static final String LAMP = "1607d4a4a1f50001";
    /**
     * Resolved against the working directory.
     */
    static final String NETNS = new File("../stubs/netns.sh").getAbsolutePath();
    static CloudHosts hosts;
    static final Map<String, Process> devices = new ConcurrentHashMap<>();
    /**
     * Every device any scan reported, by MAC. It is written from scan listener threads, and tests
     * 2, 5 and 7 take their devices from it.
     */
    static final Map<String, XDevice> scanned = new ConcurrentHashMap<>();
    /**
     * Holds "MAC STATE" strings from the device state listener, which awaitState matches exactly.
     */
    static final BlockingQueue<String> states = new LinkedBlockingQueue<>();
    static final BlockingQueue<List<XLinkDataPoint>> data = new LinkedBlockingQueue<>();
    /**
     * The device returned by the add in test 2, used by the later tests.
     */
    static XDevice lamp;

    @BeforeAll
    static void start() throws Throwable {
        // Removes any namespace left behind before building a new one. sh fails the setup if
        // either command exits with a non-zero code.
        sh("sh", NETNS, "down");
        sh("sh", NETNS, "up", "3");
        device("A0B1C2D30001", "10.231.0.2");
        // Test 5 destroys this device, and only this one gets a keepalive option.
        device("A0B1C2D30002", "10.231.0.3", "--keepalive", "2");
        // brightness 60 here, 50 in the cloud: a value read locally is told from one read over
        // the cloud
        device("A0B1C2D30003", "10.231.0.4", "--pin", "4321", "--dp", "1=byte:60");
        // Set before the SDK is created, so discovery broadcasts go to the namespace's subnet.
        System.setProperty("aldevia.broadcastAddress", "10.231.0.255");
        // The constructor also waits for the SDK's fixed UDP ports to be free before init.
        hosts = new CloudHosts();
        XLinkSDK.init(XLinkConfig.newBuilder()
                .setApiServer("http://127.0.0.1", hosts.cloud.httpPort())
                .setCloudServer("127.0.0.1", hosts.mqttPort)
                .setEnableSSL(false)
                .setLogConfig(new BaseLog.Config().setLevel(6))
                .setDeviceStateListener(new XLinkDeviceStateListener() {
                    public void onDeviceStateChanged(XDevice device, XDevice.State state) {
                        states.add(device.getMacAddress() + " " + state);
                    }

                    public void onDeviceChanged(XDevice device, XDevice.Event event) {
                    }
                })
                .setDataListener((device, points) -> data.add(points))
                .build());
        XLinkSDK.start();
        // Tasks that need a user (adding with a subscription, the sync, the cloud ticket) rely on
        // this login.
        run(XLinkUserAuthorizeTask.newBuilder().setCorpId("100fa2b4c8d60001").setEmail("alice@example.com", "alice-pass"));
    }

    @AfterAll
    static void stop() throws Exception {
        // The SDK is stopped before the devices, the cloud and the namespace are taken down. The
        // null check covers a setup that failed before CloudHosts was created.
        XLinkSDK.stop();
        XLinkSDK.deinit();
        for (Process device : devices.values()) {
            device.destroy();
        }
        if (hosts != null) {
            hosts.close();
        }
        sh("sh", NETNS, "down");
    }

    static void sh(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child never blocks on a full pipe. A non-zero
        // exit fails the test with the command and its output.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), String.join(" ", command) + ": " + output);
    }

    /** Starts a device stand-in in the namespace and waits until it listens. */
    static void device(String mac, String ip, String... more) throws Exception {
        // Each device logs to its own file under target. Startup counts as done once "listens"
        // appears in the file, polled for up to 200 × 50 ms = 10 s.
        File log = new File("target/device-" + mac + ".log");
        // ip netns exec runs the current JVM inside the aldevia-dev namespace, with the code
        // source that holds DeviceStandIn as the classpath.
        List<String> command = new ArrayList<>(List.of("ip", "netns", "exec", "aldevia-dev",
                System.getProperty("java.home") + "/bin/java", "-cp",
                new File(DeviceStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath(),
                DeviceStandIn.class.getName(), "--mac", mac, "--ip", ip, "--broadcast", "10.231.0.255"));
        command.addAll(List.of(more));
        devices.put(mac, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start());
        for (int i = 0; !Files.readString(log.toPath()).contains("listens"); i++) {
            assertTrue(i < 200, "device " + mac + " didn't start");
            Thread.sleep(50);
        }
    }

    /** Scans for the product for three seconds; the MACs reported. */
    static CompletableFuture<Set<String>> scan(String productId) {
        // The future completes on onComplete or onError, so a scan that fails still yields the
        // MACs reported before the failure. Each call scans only the one product id it is given.
        Set<String> macs = new TreeSet<>();
        CompletableFuture<Set<String>> done = new CompletableFuture<>();
        XLinkSDK.startTask(XLinkScanDeviceTask.newBuilder().setProductIds(productId).setTotalTimeout(3000)
                .setScanDeviceListener(new XLinkScanDeviceListener() {
                    public void handleScanResult(XDevice device) {
                        scanned.put(device.getMacAddress(), device);
                        macs.add(device.getMacAddress());
                    }

                    public void onError(Task<Void> task, Throwable th) {
                        done.complete(macs);
                    }

                    public void onStart(Task<Void> task) {
                    }

                    public void onRetry(Task<Void> task, Void result) {
                    }

                    public void onComplete(Task<Void> task, Void result) {
                        done.complete(macs);
                    }
                }).build());
        return done;
    }

    static void awaitState(String mac, XDevice.State state) throws InterruptedException {
        // Each poll waits up to 30 s. States that don't match are dropped, and a null poll fails
        // the test.
        for (String s; !(mac + " " + state).equals(s = states.poll(30, TimeUnit.SECONDS)); ) {
            assertNotNull(s, mac + " never " + state);
        }
    }

    /** Waits until the device's local (else its cloud) link is connected. */
    static void awaitLink(XDevice device, boolean local) throws InterruptedException {
        // Polls every 100 ms up to 300 times, about 30 s, reading the local or the cloud state
        // depending on local.
        XDevice.State state = null;
        for (int i = 0; i < 300 && state != XDevice.State.CONNECTED; i++) {
            Thread.sleep(100);
            state = local ? XLinkSDK.getDeviceManager().getDeviceLocalState(device.getDeviceTag())
                    : XLinkSDK.getDeviceManager().getDeviceCloudState(device.getDeviceTag());
        }
        assertEquals(XDevice.State.CONNECTED, state, device.getMacAddress() + (local ? " local" : " cloud"));
    }

    static Object value(List<XLinkDataPoint> points, int index) {
        return points.stream().filter(p -> p.getIndex() == index).findFirst().orElseThrow().getValue();
    }

    /** A core facade call's result; its failure is thrown. */
    interface CoreCall<T> {
        /**
         * Lets core turn a callback-style XLinkCoreSDK call into a blocking one.
         */
        void call(XLinkCoreSDK.Callback<T> callback);
    }

    static <T> T core(CoreCall<T> call) throws Throwable {
        // Waits up to 20 s. ExecutionException is unwrapped so that assertThrows sees the
        // XLinkCoreException itself.
        CompletableFuture<T> result = new CompletableFuture<>();
        call.call(new XLinkCoreSDK.Callback<T>() {
            public void onSuccess(T value) {
                result.complete(value);
            }

            public void onFail(XLinkCoreException e) {
                result.completeExceptionally(e);
            }
        });
        try {
            return result.get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }

    /**
     * A pairing option carrying the PIN as UTF-8 bytes.
     */
    static XLinkCorePairingOpt pin(String pin) {
        XLinkCorePairingOpt opt = new XLinkCorePairingOpt();
        opt.setPinCode(pin.getBytes(StandardCharsets.UTF_8));
        return opt;
    }

    @Test
    @Order(1)
    void scanReportsTheDevicesOfTheProduct() throws Exception {
        // The two scans run at the same time. The lamp scan must find exactly the devices ending
        // 0001 and 0003, and the unknown product must find none.
        CompletableFuture<Set<String>> lamps = scan(LAMP);
        CompletableFuture<Set<String>> none = scan("1607d4a4a1f5ffff");
        assertEquals(Set.of("A0B1C2D30001", "A0B1C2D30003"), lamps.get(10, TimeUnit.SECONDS));
        assertEquals(Set.of(), none.get(10, TimeUnit.SECONDS));
    }

    @Test
    @Order(2)
    void addDevicePairsSubscribesAndUploadsThePairing() throws Throwable {
        // Uses the scanned device ending 0003 with its PIN. The add connects locally and
        // subscribes through the cloud, which gives it id 200003.
        lamp = run(XLinkAddDeviceTask.newBuilder().setXDevice(scanned.get("A0B1C2D30003"))
                .setPinCode("4321".getBytes(StandardCharsets.UTF_8)).setConnectLocal(true).setNeedSubscription(true));
        assertEquals(200003, lamp.getDeviceId());
        assertNotNull(XLinkSDK.getDeviceManager().getDevice(lamp.getDeviceTag()));
        // The pairing key is saved in the device's JSON and is 32 characters long.
        String key = new JSONObject(lamp.toJson()).getString("pairing_key");
        assertEquals(32, key.length());
        // A subscription flag stored as the string "1" still parses to 1.
        JSONObject saved = new JSONObject(lamp.toJson()).put("supported_subscription_flag", "1");
        assertEquals(1, new XDevice(saved.toString()).getSupportedSubscriptionFlag());
        // The key is uploaded in the background, so the cloud's info is polled for up to 100 × 100
        // ms. The info is upper-cased before it is searched.
        for (int i = 0; !subscribedInfo(200003).contains(key); i++) {
            assertTrue(i < 100, "pairing " + key + " not uploaded: " + subscribedInfo(200003));
            Thread.sleep(100);
        }
    }

    /** The cloud's subscribed info of the user's device, as the cloud stand-in answers it. */
    static String subscribedInfo(int deviceId) throws IOException {
        // A POST to the cloud's subscribe infos endpoint for the logged-in user, with the device
        // id in device_list and the user's token in the header.
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + hosts.cloud.httpPort()
                + "/v2/user/" + XLinkSDK.getUser().getUid() + "/subscribe/infos").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Access-Token", XLinkSDK.getUser().getAccessToken());
        http.setRequestProperty("Content-Type", "application/json");
        http.getOutputStream().write(("{\"device_list\":[" + deviceId + "]}").getBytes(StandardCharsets.UTF_8));
        return new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).toUpperCase();
    }

    @Test
    @Order(3)
    void localLinkConnectsAndDisconnects() throws Exception {
        // The local link to the device ending 0003 reports CONNECTED after the add. It is then
        // disconnected and connected again by hand.
        awaitState("A0B1C2D30003", XDevice.State.CONNECTED);
        XLinkSDK.disconnectLocal(lamp);
        awaitState("A0B1C2D30003", XDevice.State.DISCONNECTED);
        // the stopped link closes its session in the background; a link started at once races it
        Thread.sleep(1000);
        XLinkSDK.connectLocal(lamp);
        awaitState("A0B1C2D30003", XDevice.State.CONNECTED);
        assertEquals(XDevice.State.CONNECTED, XLinkSDK.getDeviceManager().getDeviceLocalState(lamp.getDeviceTag()));
    }

    @Test
    @Order(4)
    void ticketAndDataPointsGoOverTheLocalLink() throws Throwable {
        // the app's own copy of the device, as a device list gives it: the SDK uses the one with
        // the local session
        XDevice copy = new XDevice();
        // The copy has only the MAC, product id and device id.
        copy.setMacAddress(lamp.getMacAddress());
        copy.setProductId(LAMP);
        copy.setDeviceId(lamp.getDeviceId());
        assertEquals(4, run(XLinkGetTicketTask.newBuilder().setXDevice(copy)).length);
        // Returns 60, the value set on the device, and not the cloud's 50, so the read went over
        // the local link.
        assertEquals((byte) 60, value(run(XLinkGetDataPointTask.newBuilder().setXDevice(lamp)), 1));
        // Cleared so that the push read next comes from this set.
        data.clear();
        run(XLinkSetDataPointTask.newBuilder().setXDevice(lamp)
                .setDataPoints(List.of(new XLinkDataPoint(1, DataPointValueType.BYTE, (byte) 77))));
        assertEquals((byte) 77, value(data.poll(10, TimeUnit.SECONDS), 1));
        // The probe reads back the value just set.
        assertEquals((byte) 77, value(run(XLinkProbeDataPointTask.newBuilder().setXDevice(lamp).setIndexs(List.of(1))), 1));
    }

    @Test
    @Order(5)
    void aDeviceThatDropsIsSeenOffline() throws Throwable {
        // Scans the other product, which finds only the device ending 0002. It is added without a
        // PIN.
        assertEquals(Set.of("A0B1C2D30002"), scan("1607d4a4a1f50002").get(10, TimeUnit.SECONDS));
        run(XLinkAddDeviceTask.newBuilder().setXDevice(scanned.get("A0B1C2D30002")).setConnectLocal(true).setNeedSubscription(true));
        awaitState("A0B1C2D30002", XDevice.State.CONNECTED);
        // Removed from the map and destroyed, so the SDK's local link must report DISCONNECTED.
        devices.remove("A0B1C2D30002").destroy();
        awaitState("A0B1C2D30002", XDevice.State.DISCONNECTED);
    }

    @Test
    @Order(6)
    void coreFacadePairsOpensSessionsAndMovesDataPoints() throws Throwable {
        // Drives the core facade directly on the same lamp.
        XLinkCoreSDK sdk = XLinkCoreSDK.getInstance();
        // a wrong pin is refused by the device
        XLinkCoreException wrongPin = assertThrows(XLinkCoreException.class,
                () -> LocalJobsTest.<XLinkCorePairingResult>core(cb -> sdk.pairDevice(lamp, pin("0000"), cb)));
        // A wrong PIN fails with error 100404.
        assertEquals(100404, wrongPin.getErrorCode());
        // The right PIN gives a 16-byte pairing signature.
        XLinkCorePairingResult pairing = core(cb -> sdk.pairDevice(lamp, pin("4321"), cb));
        assertEquals(16, pairing.getPairingSignature().length);
        XLinkCoreOpenLocalSessionResult session = core(cb -> sdk.openSessionLocal(lamp, cb));
        assertNotNull(session);
        // Reads 77, the value test 4 left, over the newly opened session. It then reads back 88
        // after setting it.
        assertEquals((byte) 77, value(core(cb -> sdk.getDataPointLocal(lamp, cb)), 1));
        LocalJobsTest.<XLinkCoreDevice>core(cb -> sdk.setDataPointLocal(lamp,
                List.of(new XLinkDataPoint(1, DataPointValueType.BYTE, (byte) 88)), cb));
        assertEquals((byte) 88, value(core(cb -> sdk.getDataPointLocal(lamp, cb)), 1));
        // Closes the session opened here.
        LocalJobsTest.<XLinkCoreOpenLocalSessionResult>core(cb -> sdk.closeSessionLocal(lamp, cb));
    }

    @Test
    @Order(7)
    void sharedDevicePairsWithItsTicket() throws Throwable {
        // the owner's ticket for the device, from the cloud
        XDevice owned = null;
        // Finds device 200001 among the synced devices. Its cloud link must be up before a ticket
        // can be read for it.
        for (XDevice device : run(XLinkSyncDeviceListTask.newBuilder().setUserId(XLinkSDK.getUser().getUid()))) {
            if (device.getDeviceId() == 200001) {
                owned = device;
            }
        }
        awaitLink(owned, false);
        byte[] ticket = run(XLinkGetTicketTask.newBuilder().setXDevice(owned));
        // The scanned device ending 0001 is given id 200001, the USER_SHARE source and the owner's
        // ticket before it connects locally.
        XDevice shared = scanned.get("A0B1C2D30001");
        shared.setDeviceId(200001);
        shared.setSubscriptionSource(XLinkRestfulEnum.SubscribeSource.USER_SHARE.getValue());
        shared.setPendingShareTicket(ticket);
        XLinkSDK.connectLocal(shared);
        // the device is also up over the cloud now, so its local state is asked
        awaitLink(shared, true);
    }

    @Test
    @Order(8)
    void localErrorPaths() throws Throwable {
        // a scan without product ids ends at once
        XLinkCoreException noPid = assertThrows(XLinkCoreException.class, () -> run(XLinkScanDeviceTask.newBuilder()));
        assertEquals(400602, noPid.getErrorCode());
        // a device with neither link up gets no ticket
        XDevice unknown = new XDevice();
        unknown.setMacAddress("A0B1C2D3FFFF");
        unknown.setProductId(LAMP);
        ProtocolException noLink = assertThrows(ProtocolException.class, () -> run(XLinkGetTicketTask.newBuilder().setXDevice(unknown)));
        assertEquals(XLinkErrorCode.ERROR_DEVICE_NOT_CONNECTED_CLOUD, noLink.errorCode);
    }

    /**
     * Only a static codec call, so it does not depend on the SDK's state.
     */
    @Test
    @Order(9)
    void syncPushWithLengthFlagAndNoExtraKeepsItsDataPoints() {
        BitFlagsPacket push = ExtendedDataCodec.decodeData(new byte[]{0, 0x0B, 0, 10, 0, 0, 0, 1, (byte) 0xC0, 0, 0, 1, 2, 3});
        // payloadB gets the trailing bytes of the push.
        assertArrayEquals(new byte[]{1, 2, 3}, push.payloadB);
    }
}
