/*
 * Holds back HTTP tasks until the cloud connection is up. Before running, the task checks the
 * cloud connection manager. If the state is not CONNECTED, it returns a dependence tag and waits.
 * It starts once a notification for that tag carries the CONNECTED ordinal. A dependence timeout
 * becomes a ProtocolException with the cloud-connect failure code and ends retrying. Every other
 * case falls through to XLinkHttpTask's rules.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.task.exception.DependenceTimeoutException;
import cn.aldevia.sdk.v5.manager.CloudConnectionState;
import cn.aldevia.sdk.v5.manager.XLinkCloudConnectionManager;
import cn.aldevia.sdk.v5.module.main.ProtocolException;
import cn.aldevia.sdk.v5.module.main.XLinkErrorCode;

/**
 * 需要授权的http task
 */

public abstract class XLinkAuthorizedHttpTask<T> extends XLinkHttpTask<T> {

    protected XLinkAuthorizedHttpTask(Builder builder) {
        super(builder);
    }

    public String getTaskName() {
        return "XLinkAuthorizedHttpTask";
    }

    @Override
    public String provideDependenceTag() {
        // While the cloud link is in any state other than CONNECTED, the task does not run and
        // waits on the cloud-connected tag. If a reconnection is scheduled, it runs now instead of
        // after its retry wait.
        if(XLinkCloudConnectionManager.getInstance().getConnectionState() != CloudConnectionState.CONNECTED) {
            XLog.d("XLinkAuthorizedHttpTask", "cloud not connected:"+XLinkCloudConnectionManager.getInstance().getConnectionState()+" , now waiting dependence: DEPENDENCE_TAG_CLOUD_CONNECTED");
            if(XLinkCloudConnectionManager.getInstance().isConnectionTaskScheduled()) {
                XLinkCloudConnectionManager.getInstance().retryCloudConnectionImmediately();
            }
            return "DEPENDENCE_TAG_CLOUD_CONNECTED";
        }
        // Once connected, the task uses whatever dependence tag the superclass gives, so it is
        // held back no further here.
        return super.provideDependenceTag();
    }

    @Override
    public boolean handleDependenceTaskNotify(String tag, Task.Result<?> result) {
        // The result is unboxed to int, so the notifier must pass the state's ordinal as an
        // Integer; any other type throws ClassCastException. Returning true lets the waiting task
        // start.
        if (tag.equals("DEPENDENCE_TAG_CLOUD_CONNECTED") && (int)result.result == CloudConnectionState.CONNECTED.ordinal()) {
            XLog.d("XLinkAuthorizedHttpTask", "cloud connected, now start http task");
            return true;
        }
        return super.handleDependenceTaskNotify(tag, result);
    }

    @Override
    public boolean onRetry(Result<T> result) {
        // The timeout is kept as srcThrowable of the new error. Returning false stops the backoff,
        // so the caller gets ERROR_CLOUD_CONNECT_CLOUD_FAIL rather than a bare timeout.
        if(result.error != null && result.error instanceof DependenceTimeoutException) {//依赖超时，可能是连接云失败
            result.error = new ProtocolException("connect cloud timeout",
                    XLinkErrorCode.ERROR_CLOUD_CONNECT_CLOUD_FAIL, result.error);
            return false;
        }
        return super.onRetry(result);
    }

    /**
     * Adds no settings; it only narrows the built type to authorized tasks.
     */
    public static abstract class Builder<T extends XLinkAuthorizedHttpTask<V>, B extends Builder, V>
            extends XLinkHttpTask.Builder<T, B, V> {

        protected Builder() {

        }

    }

}
