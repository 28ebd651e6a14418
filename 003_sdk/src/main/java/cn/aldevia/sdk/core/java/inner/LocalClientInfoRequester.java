/*
 * Requests client info over the local network by building a get-client-info task for the address
 * and listener.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.java.local.XLinkLocalGetClientInfoTask;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import org.jetbrains.annotations.NotNull;

public class LocalClientInfoRequester implements ClientInfoRequester {

    @NotNull
    @Override
    public Task requestClientInfo(@NotNull String clientAddress, TaskListener<XLinkCoreDevice> listener) {
        // The listener goes into the task itself, so results reach it through the task and not
        // through this class.
        XLinkLocalGetClientInfoTask task = XLinkLocalGetClientInfoTask.newBuilder()
                .setClientAddress(clientAddress)
                .setListener(listener)
                .build();
        // Starts the task before returning it, so the caller gets a task that is already running
        // and can keep it, for example to cancel it.
        XLinkSDK.startTask(task);
        return task;
    }
}
