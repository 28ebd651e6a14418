/*
 * Contract for fetching detailed information about a client at a given address: an implementation
 * returns a Task and reports the resulting XLinkCoreDevice to the listener.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.core.CoreCallback;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.TaskListener;

import org.jetbrains.annotations.NotNull;

public interface ClientInfoRequester extends CoreCallback {

    /**
     * <pre>
     * 获取详细clientInfo
     *
     *  @param clientAddress clientAddress
    </pre> *
     */
    @NotNull
    Task requestClientInfo(@NotNull String clientAddress, TaskListener<XLinkCoreDevice> listener);
}
