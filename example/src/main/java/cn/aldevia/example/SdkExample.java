/*
 * The static block fills COMMANDS with one lambda per command; each gets the split line, with the
 * command name at a[0] and its arguments after. Most commands build an SDK task and pass it to
 * run, which attaches a listener, starts the task and blocks until its outcome. Device commands
 * look devices up by id in devices, which devices, home, add and share fill, while scan fills
 * found keyed by MAC for add and share. So a device list or scan must come before commands that
 * name a device, and after login where they use the user's id.
 */
package cn.aldevia.example;

import cn.aldevia.restful.XLinkRestfulEnum;
import cn.aldevia.sdk.common.BaseLog;
import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.core.model.DataPointValueType;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.task.exception.TimeoutException;
import cn.aldevia.sdk.v5.base.GsonHelper;
import cn.aldevia.sdk.v5.listener.XLinkDeviceStateListener;
import cn.aldevia.sdk.v5.listener.XLinkScanDeviceListener;
import cn.aldevia.sdk.v5.manager.XLinkCloudConnectionManager;
import cn.aldevia.sdk.v5.manager.XLinkSendDataPolicy;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.v5.model.XDevice;
import cn.aldevia.sdk.v5.module.connection.XLinkGetTicketTask;
import cn.aldevia.sdk.v5.module.connection.XLinkScanDeviceTask;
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
import cn.aldevia.sdk.v5.module.subscription.XLinkAddDeviceTask;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's example app: reads its settings, starts the SDK, then runs one command a line (from
 * the arguments, split at ';', else from stdin) and prints what comes back. Settings are the
 * system properties api.url, api.port, mqtt.host, mqtt.port, ssl, corp.id, policy (the send data
 * policy) and log (the lowest log level written, 2 verbose .. 6 errors only), else the file
 * named by example.config (default example.properties, if present).
 */
public class SdkExample {
    /**
     * a holds the whole split line, so a[0] is the command name and arguments start at a[1].
     */
    interface Command {
        void run(String[] a) throws Throwable;
    }

    /**
     * Insertion order keeps the printed command list in the order the commands are registered.
     */
    static final Map<String, Command> COMMANDS = new LinkedHashMap<>();
    static final Map<Integer, XDevice> devices = new LinkedHashMap<>();
    /**
     * Filled by scan; add and share look up their argument upper-cased.
     */
    static final Map<String, XDevice> found = new LinkedHashMap<>();
    static Properties settings = new Properties();

    public static void main(String[] args) {
        int status = 0;
        try {
            example(args);
        } catch (Throwable e) {
            e.printStackTrace();
            status = 1;
        }
        // Exits with 1 on any failure; System.exit ends the JVM even if threads the SDK started
        // are still alive.
        System.exit(status);
    }

    static void example(String[] args) throws Exception {
        String file = System.getProperty("example.config", "example.properties");
        if (new java.io.File(file).exists()) {
            try (FileReader in = new FileReader(file)) {
                settings.load(in);
            }
        }
        // Loaded after the file, so a system property overrides the same key from the file.
        settings.putAll(System.getProperties());
        // A non-numeric port or log level, or an unknown policy name, throws here and main exits
        // with 1.
        XLinkSDK.init(XLinkConfig.newBuilder()
                .setApiServer(setting("api.url", "http://127.0.0.1"), Integer.parseInt(setting("api.port", "8080")))
                .setCloudServer(setting("mqtt.host", "127.0.0.1"), Integer.parseInt(setting("mqtt.port", "1883")))
                .setEnableSSL(Boolean.parseBoolean(setting("ssl", "false")))
                .setLogConfig(new BaseLog.Config().setLevel(Integer.parseInt(setting("log", "6"))))
                .setSendDataPolicy(XLinkSendDataPolicy.valueOf(setting("policy", "AUTO")))
                .setXLinkCloudListener(new cn.aldevia.sdk.v5.listener.XLinkCloudListener() {
                    public void onCloudStateChanged(cn.aldevia.sdk.v5.manager.CloudConnectionState state) {
                        System.out.println("* cloud " + state);
                    }

                    public void onEventNotify(cn.aldevia.sdk.v5.model.EventNotify notify) {
                        System.out.println("* event " + notify);
                    }
                })
                .setDataListener((device, points) -> System.out.println("* data " + device.getDeviceId() + " " + points))
                .setDeviceStateListener(new XLinkDeviceStateListener() {
                    public void onDeviceStateChanged(XDevice device, XDevice.State state) {
                        System.out.println("* device " + device.getMacAddress() + " " + state);
                    }

                    public void onDeviceChanged(XDevice device, XDevice.Event event) {
                    }
                })
                .setUserListener(reason -> System.out.println("* logout " + reason))
                .build());
        XLinkSDK.start();
        System.out.println("started; commands: " + COMMANDS.keySet());
        // Arguments are joined with spaces and each ';' becomes a line break, so "login a b;
        // devices" gives the lines "login a b" and " devices".
        BufferedReader in = new BufferedReader(args.length > 0
                ? new java.io.StringReader(String.join(" ", args).replace(';', '\n')) : new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            // Surrounding blanks are trimmed; a blank line splits to a single empty string.
            String[] a = line.trim().split("\\s+");
            Command command = COMMANDS.get(a[0]);
            // Blank lines and lines starting with # are skipped even though the lookup already ran
            // for them.
            if (a[0].isEmpty() || a[0].startsWith("#")) {
                continue;
            } else if (command == null) {
                System.out.println("unknown command " + a[0] + "; commands: " + COMMANDS.keySet());
                continue;
            }
            try {
                // A failing command is printed and the loop goes on with the next line.
                command.run(a);
            } catch (Throwable e) {
                System.out.println("! " + e);
            }
        }
        // Reached at the end of input.
        XLinkSDK.stop();
        XLinkSDK.deinit();
    }

    static String setting(String name, String orElse) {
        return settings.getProperty(name, orElse);
    }

    static {
        String corp = "corp.id";
        // login takes email and password; the corp id comes from corp.id, else the default shown.
        COMMANDS.put("login", a -> print(run(XLinkUserAuthorizeTask.newBuilder().setCorpId(setting(corp, "100fa2b4c8d60001"))
                .setEmail(a[1], a[2]))));
        COMMANDS.put("login-phone", a -> print(run(XLinkUserAuthorizeTask.newBuilder().setCorpId(setting(corp, "100fa2b4c8d60001"))
                .setPhone(a[1], a[2]))));
        COMMANDS.put("login-sms", a -> print(run(XLinkSmsAuthorizeTask.newBuilder().setCorpId(setting(corp, "100fa2b4c8d60001"))
                .setPhone(a[1]).setVerifyCode(a[2]))));
        // The name falls back to the first argument when only two are given.
        COMMANDS.put("login-third", a -> print(run(XLinkThirdPartyAuthorizeTask.newBuilder().setCorpId(setting(corp, "100fa2b4c8d60001"))
                .setOpenId(a[1], a[2]).setSource(XLinkRestfulEnum.UserSource.OTHER).setName(a.length > 3 ? a[3] : a[1]))));
        COMMANDS.put("user", a -> print(XLinkSDK.getUser()));
        COMMANDS.put("refresh", a -> print(run(XLinkRefreshTokenTask.newBuilder().setXLinkUser(XLinkSDK.getUser()))));
        COMMANDS.put("check", a -> print(run(XLinkCheckAccessTokenTask.newBuilder())));
        COMMANDS.put("logout", a -> XLinkUserManager.getInstance().logout());
        COMMANDS.put("connect", a -> XLinkSDK.connectCloud());
        COMMANDS.put("disconnect", a -> XLinkSDK.disconnectCloud());
        COMMANDS.put("state", a -> print(XLinkCloudConnectionManager.getInstance().getConnectionState()));
        // Needs a logged-in user for its id; the synced list replaces the known devices.
        COMMANDS.put("devices", a -> keep(run(XLinkSyncDeviceListTask.newBuilder().setUserId(XLinkSDK.getUser().getUid()))));
        COMMANDS.put("home", a -> keep(run(XLinkSyncHomeDeviceListTask.newBuilder().setHomeId(a[1]).setUserId(XLinkSDK.getUser().getUid()))));
        // The task's result goes through Arrays.toString, so it is printed as an array.
        COMMANDS.put("ticket", a -> print(Arrays.toString(run(XLinkGetTicketTask.newBuilder().setXDevice(device(a[1]))))));
        COMMANDS.put("get", a -> print(run(XLinkGetDataPointTask.newBuilder().setXDevice(device(a[1])))));
        // Takes device id, data point index and value; point converts the value to the template's
        // type.
        COMMANDS.put("set", a -> print(run(XLinkSetDataPointTask.newBuilder().setXDevice(device(a[1]))
                .setDataPoints(List.of(point(device(a[1]), Integer.parseInt(a[2]), a[3]))))));
        COMMANDS.put("probe", a -> {
            List<Integer> indexes = new ArrayList<>();
            // Every argument after the device id is a data point index.
            for (int i = 2; i < a.length; i++) {
                indexes.add(Integer.parseInt(a[i]));
            }
            print(run(XLinkProbeDataPointTask.newBuilder().setXDevice(device(a[1])).setIndexs(indexes)));
        });
        COMMANDS.put("template", a -> print(run(XLinkGetDataPointMetaInfoTask.newBuilder().setProductId(a[1]).setForceRefresh(true))));
        COMMANDS.put("remove", a -> print(run(XLinkRemoveDeviceTask.newBuilder().setXDevice(device(a[1]))
                .setUserId(XLinkSDK.getUser().getUid()))));
        COMMANDS.put("scan", a -> {
            CompletableFuture<Void> done = new CompletableFuture<>();
            checkStarted();
            // Product ids are all the arguments; the scan's total timeout is 4 s.
            XLinkSDK.startTask(XLinkScanDeviceTask.newBuilder()
                    .setProductIds(Arrays.copyOfRange(a, 1, a.length)).setTotalTimeout(4000)
                    .setScanDeviceListener(new XLinkScanDeviceListener() {
                        public void handleScanResult(XDevice device) {
                            // Keyed by MAC, the key add and share use.
                            found.put(device.getMacAddress(), device);
                            System.out.println("= found " + device.getMacAddress() + " " + device.getProductId());
                        }

                        public void onError(Task<Void> task, Throwable th) {
                            // a scan ends at its total timeout
                            if (!(th instanceof TimeoutException)) {
                                System.out.println("! " + th);
                            }
                            // Any error, the expected timeout included, ends the wait.
                            done.complete(null);
                        }

                        public void onStart(Task<Void> task) {
                        }

                        public void onRetry(Task<Void> task, Void result) {
                        }

                        public void onComplete(Task<Void> task, Void result) {
                            done.complete(null);
                        }
                    }).build());
            // Waits at most 10 s; if neither callback came, the timeout exception is printed by
            // the command loop.
            done.get(10, TimeUnit.SECONDS);
        });
        COMMANDS.put("add", a -> {
            XLinkAddDeviceTask.Builder add = XLinkAddDeviceTask.newBuilder().setXDevice(found.get(a[1].toUpperCase()))
                    .setConnectLocal(true).setNeedSubscription(true);
            if (a.length > 2) {
                // The PIN is the argument's bytes in the platform default charset.
                add.setPinCode(a[2].getBytes());
            }
            show(run(add));
        });
        COMMANDS.put("local", a -> XLinkSDK.connectLocal(device(a[1])));
        COMMANDS.put("unlocal", a -> XLinkSDK.disconnectLocal(device(a[1])));
        COMMANDS.put("share", a -> {
            XDevice shared = found.get(a[1].toUpperCase());
            // A device found by scan gets the device id, share source and hex ticket from the
            // arguments, then is kept under that id for later commands.
            shared.setDeviceId(Integer.parseInt(a[2]));
            shared.setSubscriptionSource(XLinkRestfulEnum.SubscribeSource.USER_SHARE.getValue());
            shared.setPendingShareTicket(ByteUtil.hexToBytes(a[3]));
            devices.put(shared.getDeviceId(), shared);
            XLinkSDK.connectLocal(shared);
        });
        COMMANDS.put("sleep", a -> Thread.sleep(Long.parseLong(a[1])));
        COMMANDS.put("stop", a -> XLinkSDK.stop());
        COMMANDS.put("start", a -> XLinkSDK.start());
    }

    /** Runs the task through the SDK and waits for its result (an error is thrown). */
    static <T> T run(Task.Builder<?, ?, T> builder) throws Throwable {
        CompletableFuture<T> result = new CompletableFuture<>();
        builder.setListener(new TaskListenerAdapter<T>() {
            @Override
            public void onError(Task<T> task, Throwable th) {
                result.completeExceptionally(th);
            }

            @Override
            public void onComplete(Task<T> task, T value) {
                result.complete(value);
            }
        });
        checkStarted();
        XLinkSDK.startTask(builder.build());
        try {
            return result.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps the future's exception so the command loop prints the task's own error.
            throw e.getCause();
        }
    }

    static void print(Object result) {
        // Strings and enums print as they are; anything else is written as JSON.
        System.out.println("= " + (result instanceof String || result instanceof Enum<?> ? result
                : GsonHelper.getDefaultGson().toJson(result)));
    }

    /** The SDK drops the tasks it is given while stopped, so a command fails at once then. */
    static void checkStarted() {
        if (!XLinkSDK.isStarted()) {
            throw new IllegalStateException("the SDK is stopped (run start)");
        }
    }

    /** A device list replaces the devices known by id. */
    static void keep(List<XDevice> list) {
        // Cleared first, so devices absent from the new list can no longer be named.
        devices.clear();
        if (list.isEmpty()) {
            System.out.println("= no devices");
        }
        for (XDevice device : list) {
            show(device);
        }
    }

    static void show(XDevice device) {
        // Kept by id so later commands can name the device.
        devices.put(device.getDeviceId(), device);
        System.out.println("= device " + device.getDeviceId() + " " + device.getMacAddress() + " " + device.getProductId());
    }

    static XDevice device(String id) {
        // A non-numeric id throws NumberFormatException before the lookup.
        XDevice device = devices.get(Integer.parseInt(id));
        if (device == null) {
            throw new IllegalArgumentException("no device " + id + " (run devices)");
        }
        return device;
    }

    /** The data point of the device's template at the index, with the value in its type. */
    static XLinkDataPoint point(XDevice device, int index, String value) throws Throwable {
        XLinkDataPoint template = XLinkSDK.getDataPointManager().getTemplate(device.getProductId(), index);
        // A template not fetched yet is fetched once; if it is still missing the value is sent as
        // a string.
        if (template == null) {
            // a template not fetched yet (no device list synced) is fetched first
            run(XLinkGetDataPointMetaInfoTask.newBuilder().setProductId(device.getProductId()));
            template = XLinkSDK.getDataPointManager().getTemplate(device.getProductId(), index);
        }
        DataPointValueType type = template == null ? DataPointValueType.STRING : template.getType();
        Object v;
        switch (type) {
            case BOOL: v = Boolean.parseBoolean(value); break;
            case BYTE: v = Byte.parseByte(value); break;
            case SHORT: v = Short.parseShort(value); break;
            // Parsed as int and narrowed, so 65535 keeps its 16 bits as the short -1.
            case USHORT: v = (short) Integer.parseInt(value); break;
            case INT: v = Integer.parseInt(value); break;
            // Parsed as long and narrowed, so 4294967295 becomes the int -1 with the same 32 bits.
            case UINT: v = (int) Long.parseLong(value); break;
            case LONG: v = Long.parseLong(value); break;
            // A negative value is taken as signed; otherwise 18446744073709551615 parses to -1L
            // with all 64 bits set.
            case ULONG: v = value.startsWith("-") ? Long.parseLong(value) : Long.parseUnsignedLong(value); break;
            case FLOAT: v = Float.parseFloat(value); break;
            case DOUBLE: v = Double.parseDouble(value); break;
            // The value is hex text.
            case BYTE_ARRAY: v = ByteUtil.hexToBytes(value); break;
            default: v = value;
        }
        return new XLinkDataPoint(index, type, v);
    }
}
