package cn.aldevia.sdk.v5;

import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;
import cn.aldevia.stub.cloud.CloudStandIn;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Test support: Debian's mosquitto on 127.0.0.1 at a free port (as 002's TestBroker starts it)
 * and the cloud stand-in on it; and a task run through XLinkSDK as an app runs it.
 */
public class CloudHosts implements AutoCloseable {
    public final int mqttPort;
    public final CloudStandIn cloud;
    private final File conf;
    private Process mosquitto;

    public CloudHosts() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            mqttPort = socket.getLocalPort();
        }
        conf = File.createTempFile("mosquitto", ".conf");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("listener " + mqttPort + " 127.0.0.1\nallow_anonymous true\n").getBytes(StandardCharsets.UTF_8));
        startBroker();
        cloud = new CloudStandIn(0, "127.0.0.1", mqttPort).start();
        // the SDK binds fixed UDP ports (gateway 20000, discovery 12318): wait while another run holds them
        for (int i = 0; i < 600 && !(free(20000) && free(12318)); i++) {
            Thread.sleep(100);
        }
    }

    private static boolean free(int udpPort) {
        try (DatagramSocket ignored = new DatagramSocket(udpPort)) {
            return true;
        } catch (SocketException e) {
            return false;
        }
    }

    /** Starts mosquitto and waits until it listens. */
    public void startBroker() throws Exception {
        mosquitto = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", mqttPort)) {
                return;
            } catch (Exception e) {
                if (i > 100) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    public void stopBroker() throws InterruptedException {
        mosquitto.destroy();
        mosquitto.waitFor(10, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws InterruptedException {
        cloud.stop();
        stopBroker();
    }

    /** Runs the task through XLinkSDK and waits for its result; its error is thrown. */
    public static <T> T run(Task.Builder<?, ?, T> builder) throws Throwable {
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
        XLinkSDK.startTask(builder.build());
        try {
            return result.get(40, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            throw e.getCause();
        }
    }
}
