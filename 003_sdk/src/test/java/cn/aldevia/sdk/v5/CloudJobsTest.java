/*
 * Runs the SDK's cloud tasks end to end. The @BeforeAll step uses CloudHosts to start mosquitto
 * and the test cloud, then initializes and starts XLinkSDK once, with its cloud, data and user
 * listeners feeding three static queues. The tests run in @Order and block on CloudHosts.run,
 * while next reads the queues to wait for callbacks that arrive later. State carries from test to
 * test: the login from test 2, the devices map filled in test 3, and the SDK's started state,
 * which tests 15 and 16 end and tests 16 and 17 start again. The last test decodes raw packets and
 * does not touch the SDK.
 */
package cn.aldevia.sdk.v5;

import static cn.aldevia.sdk.v5.CloudHosts.run;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.aldevia.restful.XLinkRestfulEnum;
import cn.aldevia.sdk.common.BaseLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.model.cloud.CommandPacket;
import cn.aldevia.sdk.core.java.model.codec.AckPacketCodec;
import cn.aldevia.sdk.core.java.model.codec.CommandPacketCodec;
import cn.aldevia.sdk.core.java.model.tlv.cloud.ShortAckPacketCodec;
import cn.aldevia.sdk.core.model.DataPointValueType;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.listener.XLinkCloudListener;
import cn.aldevia.sdk.v5.listener.XLinkUserListener.LogoutReason;
import cn.aldevia.sdk.v5.manager.CloudConnectionState;
import cn.aldevia.sdk.v5.manager.XLinkCloudConnectionManager;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.v5.model.EventNotify;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.connection.XLinkGetTicketTask;
import cn.aldevia.sdk.v5.module.datapoint.XLinkGetDataPointMetaInfoTask;
import cn.aldevia.sdk.v5.module.datapoint.XLinkGetDataPointTask;
import cn.aldevia.sdk.v5.module.datapoint.XLinkProbeDataPointTask;
import cn.aldevia.sdk.v5.module.datapoint.XLinkSetDataPointTask;
import cn.aldevia.sdk.v5.module.http.XLinkCheckAccessTokenTask;
import cn.aldevia.sdk.v5.module.http.XLinkRefreshTokenTask;
import cn.aldevia.sdk.v5.module.http.XLinkRemoveDeviceTask;
import cn.aldevia.sdk.v5.module.http.XLinkSmsAuthorizeTask;
import cn.aldevia.sdk.v5.module.http.XLinkSyncDeviceListTask;
import cn.aldevia.sdk.v5.module.http.XLinkSyncHomeDeviceListTask;
import cn.aldevia.sdk.v5.module.http.XLinkThirdPartyAuthorizeTask;
import cn.aldevia.sdk.v5.module.http.XLinkUserAuthorizeTask;
import cn.aldevia.sdk.v5.module.main.XLinkConfig;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.nio.BufferUnderflowException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The SDK's cloud jobs, run through XLinkSDK as an app runs them, against mosquitto and the cloud
 * stand-in. One SDK start serves the tests in order; each leaves the state the next one needs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(value = 60, unit = TimeUnit.SECONDS)
class CloudJobsTest {
    /**
     * CORP is the corp id that every login passes. LAMP and PLUG are the product ids whose
     * templates test 4 checks.
     */
    static final String CORP = "100fa2b4c8d60001";
    static final String LAMP = "1607d4a4a1f50001";
    static final String PLUG = "1607d4a4a1f50002";
    static CloudHosts hosts;
    static XLinkConfig config;
    /**
     * Holds both CloudConnectionState values and EventNotify objects from the one cloud listener,
     * so readers pick what they want by type through next.
     */
    static final BlockingQueue<Object> cloudEvents = new LinkedBlockingQueue<>();
    /**
     * Receives each data point list that the data listener reports, whatever the device.
     */
    static final BlockingQueue<Object> dataEvents = new LinkedBlockingQueue<>();
    static final BlockingQueue<LogoutReason> logouts = new LinkedBlockingQueue<>();
    /**
     * Filled by the device list sync in test 3 and keyed by device id. Later tests take 200001
     * (the lamp) and 200002 (the plug) from it.
     */
    static final Map<Integer, XDevice> devices = new HashMap<>();

    @BeforeAll
    static void start() throws Exception {
        // CloudHosts is created first because its constructor starts the broker and the cloud and
        // waits for the SDK's fixed UDP ports to be free. The config below needs its ports.
        hosts = new CloudHosts();
        // Points the API at the cloud's HTTP port and MQTT at the broker's port, both on loopback
        // with SSL off. The config is kept in a field so test 1 can check that a second init
        // leaves it in place.
        config = XLinkConfig.newBuilder()
                .setApiServer("http://127.0.0.1", hosts.cloud.httpPort())
                .setCloudServer("127.0.0.1", hosts.mqttPort)
                .setEnableSSL(false)
                .setLogConfig(new BaseLog.Config().setLevel(6))
                .setXLinkCloudListener(new XLinkCloudListener() {
                    public void onCloudStateChanged(CloudConnectionState state) {
                        cloudEvents.add(state);
                    }

                    public void onEventNotify(EventNotify notify) {
                        cloudEvents.add(notify);
                    }
                })
                .setDataListener((device, points) -> dataEvents.add(points))
                .setUserListener(logouts::add)
                .build();
        // Test 1 expects the SDK to be started already, so both calls happen here and not in a
        // test.
        XLinkSDK.init(config);
        XLinkSDK.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Test 18 has already deinitialized the SDK, so deinit runs only if it is still
        // initialized. The hosts are closed after it.
        if (XLinkSDK.isInitialized()) {
            XLinkSDK.deinit();
        }
        hosts.close();
    }

    /** Takes queued items until one matches; null when none comes within 20 s. */
    @SuppressWarnings("unchecked")
    static <T> T next(BlockingQueue<? super T> queue, Class<T> type, Predicate<T> match) throws InterruptedException {
        // The deadline is fixed once and each poll waits only for the time left, so items that
        // don't match don't extend the 20 s. Once the deadline has passed, poll no longer waits
        // and the loop ends as soon as the queue is empty. Every item that doesn't match is thrown
        // away, so a later call never sees it.
        long end = System.currentTimeMillis() + 20000;
        for (Object o; (o = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            // The isInstance check comes before the cast and the predicate, so a state event never
            // reaches a predicate written for EventNotify.
            if (type.isInstance(o) && match.test((T) o)) {
                return (T) o;
            }
        }
        return null;
    }

    static CloudConnectionState nextState(CloudConnectionState state) throws InterruptedException {
        // Waits for one particular state. Any other states queued before it are dropped.
        return next(cloudEvents, CloudConnectionState.class, state::equals);
    }

    static Object value(List<XLinkDataPoint> points, int index) {
        // orElseThrow fails the test when no point has the index.
        return points.stream().filter(p -> p.getIndex() == index).findFirst().orElseThrow().getValue();
    }

    static void login(String email, String password) throws Throwable {
        // Logs in by email and password under CORP. run blocks until the task completes or throws
        // its error.
        run(XLinkUserAuthorizeTask.newBuilder().setCorpId(CORP).setEmail(email, password));
    }

    @Test
    @Order(1)
    void initOnceAndStart() {
        // A second init with a different config changes nothing: the first config stays in place
        // and the SDK stays started.
        XLinkSDK.init(XLinkConfig.newBuilder().setApiServer("http://127.0.0.1", 1).build());
        assertSame(config, XLinkSDK.getConfig());
        assertTrue(XLinkSDK.isStarted());
    }

    @Test
    @Order(2)
    void loginByPasswordSmsAndThirdParty() throws Throwable {
        login("alice@example.com", "alice-pass");
        // Uid 10001 comes from the cloud's login answer. The cloud connection then reports
        // CONNECTED on the queue.
        assertEquals(10001, XLinkSDK.getUser().getUid());
        assertNotNull(nextState(CloudConnectionState.CONNECTED));
        assertTrue(XLinkCloudConnectionManager.getInstance().isCloudConnected());

        // Each way of authorizing must hand out a new access token, so the token is compared
        // before and after each call.
        String token = XLinkUserManager.getInstance().getAccessToken();
        run(XLinkSmsAuthorizeTask.newBuilder().setCorpId(CORP).setPhone("13800000001").setVerifyCode("246810"));
        assertNotEquals(token, XLinkUserManager.getInstance().getAccessToken());
        token = XLinkUserManager.getInstance().getAccessToken();
        run(XLinkThirdPartyAuthorizeTask.newBuilder().setCorpId(CORP).setOpenId("open-alice", "third-token-alice")
                .setSource(XLinkRestfulEnum.UserSource.OTHER).setName("alice"));
        assertNotEquals(token, XLinkUserManager.getInstance().getAccessToken());
        // The third-party login resolves to the same uid. After it, the cloud connection reports
        // CONNECTED again.
        assertEquals(10001, XLinkSDK.getUser().getUid());
        assertNotNull(nextState(CloudConnectionState.CONNECTED));
    }

    @Test
    @Order(3)
    void syncDevicesWithPairingAndHome() throws Throwable {
        // The sync returns the user's devices and registers them with the device manager, and it
        // stores the pairing info seen below. They are kept by id for the later tests.
        for (XDevice device : run(XLinkSyncDeviceListTask.newBuilder().setUserId(10001))) {
            devices.put(device.getDeviceId(), device);
        }
        assertEquals(2, devices.size());
        assertNotNull(XLinkSDK.getDeviceManager().getDevice(devices.get(200002).getDeviceTag()));
        assertTrue(XLinkCoreDeviceManager.getInstance().getPairingInfo().contains("A0B1C2D30001"));

        // The home list is a separate set from the user's subscriptions: it holds 200003 and not
        // 200002. It is sorted because the order of the result is not checked.
        List<XDevice> home = run(XLinkSyncHomeDeviceListTask.newBuilder().setHomeId("home-1").setUserId(10001));
        assertEquals(List.of(200001, 200003), home.stream().map(XDevice::getDeviceId).sorted().toList());
    }

    @Test
    @Order(4)
    void templateFetchedAndApplied() throws Throwable {
        // the device list sync fetched both products' templates
        for (int i = 0; i < 100 && !(XLinkSDK.getDataPointManager().hasTemplate(LAMP) && XLinkSDK.getDataPointManager().hasTemplate(PLUG)); i++) {
            Thread.sleep(50);
        }
        // The templates are loaded in the background after the sync, so the loop above polls for
        // up to 100 × 50 ms = 5 s.
        assertTrue(XLinkSDK.getDataPointManager().hasTemplate(LAMP) && XLinkSDK.getDataPointManager().hasTemplate(PLUG));
        // A forced refresh fetches PLUG again: three points, with index 1 a FLOAT named
        // power_usage.
        List<XLinkDataPoint> template = run(XLinkGetDataPointMetaInfoTask.newBuilder().setProductId(PLUG).setForceRefresh(true));
        assertEquals(3, template.size());
        assertEquals(DataPointValueType.FLOAT, XLinkSDK.getDataPointManager().getTemplate(PLUG, 1).getType());
        assertEquals("power_usage", XLinkSDK.getDataPointManager().getTemplate(PLUG, 1).getName());
        // Without a forced refresh, LAMP comes from the cached template. Its five points are
        // sorted by index before their types are compared.
        List<XLinkDataPoint> cached = run(XLinkGetDataPointMetaInfoTask.newBuilder().setProductId(LAMP));
        assertEquals(List.of(DataPointValueType.BOOL, DataPointValueType.BYTE, DataPointValueType.INT, DataPointValueType.STRING,
                DataPointValueType.USHORT), cached.stream().sorted((a, b) -> a.getIndex() - b.getIndex()).map(XLinkDataPoint::getType).toList());
    }

    @Test
    @Order(5)
    void getDataPointsOverCloud() throws Throwable {
        // No send policy is set, and only the cloud link exists in this test. The values are the
        // cloud's (40 at index 1, "hall" at index 3), and the names come from the template.
        List<XLinkDataPoint> points = run(XLinkGetDataPointTask.newBuilder().setXDevice(devices.get(200001)));
        assertEquals((byte) 40, value(points, 1));
        assertEquals("hall", value(points, 3));
        assertEquals("brightness", points.stream().filter(p -> p.getIndex() == 1).findFirst().get().getName());
    }

    @Test
    @Order(6)
    void setIsSeenByGetAndDataListener() throws Throwable {
        XDevice lamp = devices.get(200001);
        // Cleared so that the push read below belongs to this set.
        dataEvents.clear();
        run(XLinkSetDataPointTask.newBuilder().setXDevice(lamp)
                .setDataPoints(List.of(new XLinkDataPoint(1, DataPointValueType.BYTE, (byte) 77))));
        // The set must show up twice: as a push to the data listener and in a fresh get.
        @SuppressWarnings("unchecked")
        List<XLinkDataPoint> pushed = (List<XLinkDataPoint>) next(dataEvents, List.class, l -> true);
        assertEquals((byte) 77, value(pushed, 1));
        assertEquals((byte) 77, value(run(XLinkGetDataPointTask.newBuilder().setXDevice(lamp)), 1));
    }

    @Test
    @Order(7)
    void probeDataPoints() throws Throwable {
        // The probe asks only for index 1 of the plug and returns just that point, a float.
        List<XLinkDataPoint> points = run(XLinkProbeDataPointTask.newBuilder().setXDevice(devices.get(200002)).setIndexs(List.of(1)));
        assertEquals(1, points.size());
        assertEquals(3.5f, value(points, 1));
    }

    @Test
    @Order(8)
    void ticketOverCloud() throws Throwable {
        // The ticket is read over the cloud and is 4 bytes long.
        assertEquals(4, run(XLinkGetTicketTask.newBuilder().setXDevice(devices.get(200001))).length);
    }

    @Test
    @Order(9)
    void eventAndOnlineNotifies() throws Throwable {
        // The cloud pushes an event from device 200001 with message type 4 to uid 10001. Only a
        // notify of that type is taken from the queue.
        hosts.cloud.notifyEvent(10001, 1, 200001, 4, "hello".getBytes());
        EventNotify event = next(cloudEvents, EventNotify.class, e -> e.messageType == 4);
        assertNotNull(event);
        assertEquals(200001, event.fromId);

        // Taking the plug offline makes the cloud send a type 5 notify from 200002. Its raw
        // payload, length prefix included, is searched for the word offline.
        hosts.cloud.setOnline(200002, false);
        EventNotify offline = next(cloudEvents, EventNotify.class, e -> e.messageType == 5);
        assertNotNull(offline);
        assertEquals(200002, offline.fromId);
        assertTrue(new String(offline.payload).contains("offline"));
    }

    @Test
    @Order(10)
    void stopTaskEndsAStartedTask() throws Throwable {
        // The task is stopped right after it starts, so it ends in onError and not onComplete. The
        // error code is taken from that error.
        BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
        Task<List<XLinkDataPoint>> get = XLinkGetDataPointTask.newBuilder().setXDevice(devices.get(200001))
                .setListener(new TaskListenerAdapter<List<XLinkDataPoint>>() {
                    @Override
                    public void onError(Task<List<XLinkDataPoint>> task, Throwable th) {
                        errors.add(th);
                    }
                }).build();
        XLinkSDK.startTask(get);
        XLinkSDK.stopTask(get);
        assertEquals(300102, XLinkErrorCodeHelper.getErrorCodeFromException(errors.poll(10, TimeUnit.SECONDS)));
    }

    @Test
    @Order(11)
    void refreshCheckAndExpiredToken() throws Throwable {
        // A refresh replaces the token, and a check with a valid token passes.
        String token = XLinkUserManager.getInstance().getAccessToken();
        run(XLinkRefreshTokenTask.newBuilder().setXLinkUser(XLinkSDK.getUser()));
        assertNotEquals(token, XLinkUserManager.getInstance().getAccessToken());
        run(XLinkCheckAccessTokenTask.newBuilder());

        token = XLinkUserManager.getInstance().getAccessToken();
        // The cloud expires the tokens of uid 10001. The check must then notice this and get a new
        // token.
        hosts.cloud.store().expireTokens(10001);
        run(XLinkCheckAccessTokenTask.newBuilder());
        assertNotEquals(token, XLinkUserManager.getInstance().getAccessToken());
    }

    @Test
    @Order(12)
    void disconnectConnectAndReconnectAfterBrokerDrop() throws Throwable {
        // disconnectCloud takes effect before it returns. The queue is then cleared so that the
        // CONNECTED awaited below comes from connectCloud and not from an earlier event.
        XLinkSDK.disconnectCloud();
        assertFalse(XLinkCloudConnectionManager.getInstance().isCloudConnected());
        cloudEvents.clear();
        XLinkSDK.connectCloud();
        assertNotNull(nextState(CloudConnectionState.CONNECTED));

        // The broker is stopped and started again with no SDK call in between, so the second
        // CONNECTED comes from the SDK reconnecting by itself.
        hosts.stopBroker();
        assertNotNull(nextState(CloudConnectionState.DISCONNECTED));
        hosts.startBroker();
        assertNotNull(nextState(CloudConnectionState.CONNECTED));
        XDevice lamp = devices.get(200001);
        // The device's cloud state comes back later than the connection, so it is polled for up to
        // 200 × 50 ms = 10 s.
        for (int i = 0; i < 200 && XLinkSDK.getDeviceManager().getDeviceCloudState(lamp.getDeviceTag()) != XDevice.State.CONNECTED; i++) {
            Thread.sleep(50);
        }
        assertEquals(XDevice.State.CONNECTED, XLinkSDK.getDeviceManager().getDeviceCloudState(lamp.getDeviceTag()));
    }

    @Test
    @Order(13)
    void removeDevice() throws Throwable {
        XDevice plug = devices.get(200002);
        // Removing the plug drops it from the device manager, and the next sync returns only the
        // lamp.
        run(XLinkRemoveDeviceTask.newBuilder().setXDevice(plug).setUserId(10001));
        assertNull(XLinkSDK.getDeviceManager().getDevice(plug.getDeviceTag()));
        assertEquals(1, run(XLinkSyncDeviceListTask.newBuilder().setUserId(10001)).size());
        // removing it again: the cloud's "not subscribed" counts as done
        run(XLinkRemoveDeviceTask.newBuilder().setXDevice(plug).setUserId(10001));
    }

    @Test
    @Order(14)
    void logout() throws Throwable {
        // Cleared so that only this logout's reason is read.
        logouts.clear();
        XLinkUserManager.getInstance().logout();
        assertEquals(LogoutReason.USER_LOGOUT, logouts.poll(10, TimeUnit.SECONDS));
        // Logging out leaves no authorized user, which the later tests start from.
        assertFalse(XLinkUserManager.getInstance().isUserAuthorized());
    }

    @Test
    @Order(15)
    void kickOffLogsOutAndStops() throws Throwable {
        // A second user (uid 10002) logs in before the cloud kicks that uid off. The SDK reports
        // the reason and then stops itself, which is polled for up to 5 s.
        login("bob@example.com", "bob-pass");
        logouts.clear();
        hosts.cloud.kickOff(10002);
        assertEquals(LogoutReason.SINGLE_SIGN_KICK_OFF, logouts.poll(20, TimeUnit.SECONDS));
        for (int i = 0; i < 100 && XLinkSDK.isStarted(); i++) {
            Thread.sleep(50);
        }
        assertFalse(XLinkSDK.isStarted());
    }

    @Test
    @Order(16)
    void errors_failedTokenRefreshLogsOutAndStops() throws Throwable {
        // Test 15 left the SDK stopped, so it is started again before the login.
        XLinkSDK.start();
        login("alice@example.com", "alice-pass");
        logouts.clear();
        // With an unknown refresh token and the tokens expired, the check can't renew the token.
        // It fails, and the SDK logs out with TOKEN_EXPIRED and stops.
        XLinkUserManager.getInstance().setRefreshToken("no-such-token");
        hosts.cloud.store().expireTokens(10001);
        assertThrows(Throwable.class, () -> run(XLinkCheckAccessTokenTask.newBuilder()));
        assertEquals(LogoutReason.TOKEN_EXPIRED, logouts.poll(20, TimeUnit.SECONDS));
        assertFalse(XLinkSDK.isStarted());
    }

    @Test
    @Order(17)
    void errors_loginRejected() throws Throwable {
        // Started again after test 16. A wrong password and a wrong SMS code each fail with their
        // own error code, and neither authorizes a user.
        XLinkSDK.start();
        XLinkCoreException e = assertThrows(XLinkCoreException.class, () -> login("alice@example.com", "wrong"));
        assertEquals(4001007, e.getErrorCode());
        e = assertThrows(XLinkCoreException.class, () -> run(XLinkSmsAuthorizeTask.newBuilder().setCorpId(CORP)
                .setPhone("13800000001").setVerifyCode("000000")));
        assertEquals(4001004, e.getErrorCode());
        assertFalse(XLinkUserManager.getInstance().isUserAuthorized());
    }

    @Test
    @Order(18)
    void stopAndDeinit() {
        // After deinit, start throws IllegalStateException, and @AfterAll skips its own deinit.
        XLinkSDK.stop();
        assertFalse(XLinkSDK.isStarted());
        XLinkSDK.deinit();
        assertFalse(XLinkSDK.isInitialized());
        assertThrows(IllegalStateException.class, XLinkSDK::start);
    }

    /**
     * Calls only static codec methods, so it runs after the SDK is gone.
     */
    @Test
    @Order(19)
    void errors_repliesAreReadByTheirFlagsAndCutAcksFail() {
        // a get reply with flag bit 7 and a data length of 0 still carries its data points
        CommandPacket reply = CommandPacketCodec.decode(new byte[]{0, 0x0A, 0, 9, 0, 7, 0, (byte) 0xC0, 0, 0, 1, 2, 3});
        // The reply's extra gets the trailing bytes even though its length field is 0.
        assertArrayEquals(new byte[]{1, 2, 3}, reply.extra);
        // ticket and set acks cut short after their msgId are no success
        assertThrows(BufferUnderflowException.class, () -> AckPacketCodec.decode(new byte[]{0, 0x16, 0, 7, 0, 1}));
        assertThrows(BufferUnderflowException.class, () -> ShortAckPacketCodec.decode(new byte[]{0, 8, 0, 3, 0, 1}));
    }
}
