/*
 * Keeps at most one client-info request task per connected local MQTT client key. Each task is
 * started through an injected ClientInfoRequester, and its result goes to XLinkCoreDeviceManager
 * when it completes. init must run first, or createTask returns null. cancelAll cancels every task
 * and sets stopped, which stops the listener from restarting failed requests. clientTasks and
 * finishedTasks together cover a task that completes before startTask has stored it.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreException;
import cn.aldevia.sdk.core.error.XLinkErrorCodeHelper;
import cn.aldevia.sdk.core.error.XLinkErrorCodes;
import cn.aldevia.sdk.core.java.mqtt.XLinkLocalMqttBroker;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListenerAdapter;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ClientInfoHelper {
    private static final String TAG = "ClientInfoHelper";

    /**
     * The listener's retry path reads this flag. cancelAll sets it and init clears it.
     */
    private boolean stopped = false;
    private Map<String, Task> clientTasks;
    /**
     * Holds tasks whose onComplete ran before startTask had put them into clientTasks, so their
     * conditional remove found nothing. startTask checks this set right after its put.
     */
    private final Set<Task> finishedTasks = Collections.newSetFromMap(new ConcurrentHashMap<Task, Boolean>());
    private ClientInfoRequester taskFactory;

    private static class Holder {
        private static final ClientInfoHelper INSTANCE = new ClientInfoHelper();
    }

    public static ClientInfoHelper getInstance() {
        return Holder.INSTANCE;
    }

    private ClientInfoHelper() {
        clientTasks = new ConcurrentHashMap<>();
    }

    void init(@NotNull ClientInfoRequester taskFactory) {
        this.taskFactory = taskFactory;
        stopped = false;
    }

    void cancelAll() {
        stopped = true;
        for (Task t : clientTasks.values()) {
            if (t != null) {
                t.cancel();
            }
        }
        clientTasks.clear();
    }

    boolean isTaskRunning(String clientKey) {
        if (!StringUtil.isEmpty(clientKey)) {
            return clientTasks.containsKey(clientKey);
        }
        return false;
    }

    boolean startTask(String clientKey) {
        Task t = createTask(clientKey);
        if (t != null) {
            // The new task replaces any running one for the same key, and the displaced task is
            // cancelled so only the newest request stays live.
            Task old = clientTasks.put(clientKey, t);
            if (old != null) {
                old.cancel();
            }
            // If the task finished during requestClientInfo, its listener parked it in
            // finishedTasks. Removing the just-stored entry keeps isTaskRunning from reporting a
            // finished task.
            if (finishedTasks.remove(t)) {
                clientTasks.remove(clientKey, t);
            }
            return true;
        }
        return false;
    }

    void cancelTask(String clientKey) {
        Task t = clientTasks.get(clientKey);
        if (t != null) {
            t.cancel();
            clientTasks.remove(clientKey);
        }
    }

    @Nullable
    private Task createTask(@NotNull String clientKey) {
        // Returns null, and startTask returns false, when init has not supplied a factory or the
        // broker no longer reports the client as connected.
        if (taskFactory != null &&
                XLinkLocalMqttBroker.getInstance().isClientConnected(clientKey)) {
            XLog.d(TAG, "obtain client info for:" + clientKey);
            ClientInfoTaskListener taskListener = new ClientInfoTaskListener(clientKey);
            return taskFactory.requestClientInfo(clientKey, taskListener);
        }
        return null;
    }

    private static class ClientInfoTaskListener extends TaskListenerAdapter<XLinkCoreDevice> {
        /**
         * This holds the client key, which is logged as ip:port.
         */
        String address;

        ClientInfoTaskListener(@NotNull String addrInfo) {
            this.address = addrInfo;
        }

        @Override
        public void onComplete(Task<XLinkCoreDevice> task, XLinkCoreDevice out) {
            //添加到设备连接列表
            XLog.d(TAG, "success get [ip:port] = " + address + " \ndeviceInfo = " + out);
            ClientInfoHelper helper = ClientInfoHelper.getInstance();
            // The task is marked finished before the conditional remove. If the remove succeeds,
            // the marker is dropped again. If it fails, startTask finds the marker after its put.
            helper.finishedTasks.add(task);
            if (helper.clientTasks.remove(address, task)) {
                helper.finishedTasks.remove(task);
            }

            XLinkCoreDeviceManager.getInstance().addDevice(address, out);
        }

        @Override
        public void onError(Task<XLinkCoreDevice> task, Throwable e) {
            //获取设备信息失败
            XLinkCoreException xLinkCoreException = XLinkErrorCodeHelper.wrapXLinkCoreException(e);
            switch (xLinkCoreException.getErrorCode()) {
                case XLinkErrorCodes.MQTT_FAIL_LOCAL_PUBLISH:
                    //发送报文失败，这里不重新获取
                    XLog.w(TAG, xLinkCoreException, "try get client info fail cause topic publish fail");
                    // Publish failures are only logged and not retried. The entry stays in
                    // clientTasks, so the key still reports as running.
                    break;
                case XLinkErrorCodes.TASK_CANCELED:
                    // A cancelled task is neither logged nor retried.
                    break;
                default:
                    //其它错误，连接仍在时重新获取
                    ClientInfoHelper.getInstance().clientTasks.remove(address);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // A retry happens only while the client is still connected and cancelAll has
                    // not run. Even then, startTask may return false if no factory is set.
                    if (XLinkLocalMqttBroker.getInstance().isClientConnected(address) &&
                            !ClientInfoHelper.getInstance().stopped) {
                        ClientInfoHelper.getInstance().startTask(address);
                        XLog.d(TAG, "[ip:port] = " + address + ",client for getting device fail and try restart getting again");
                    } else {
                        XLog.d(TAG, "[ip:port] = " + address + ",client not exist and do nothing");
                        ClientInfoHelper.getInstance().cancelTask(address);
                    }
                    break;
            }
        }
    }

}
