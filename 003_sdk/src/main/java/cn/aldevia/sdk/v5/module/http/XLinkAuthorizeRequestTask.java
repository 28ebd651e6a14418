/*
 * Extends the HTTP request task for calls whose response carries login credentials. On success,
 * interruptApiResult has the subclass fill an XLinkUser through getUserAuthorize and copies its
 * auth string, uid, tokens and expiry into the XLinkUserManager singleton. If the SDK config asks
 * to connect after authorization and the cloud is not connected, it restarts the cloud connection
 * and can hold the result back. The listener registered in onStart then sets that result when the
 * connection reports CONNECTED. onStop clears stored credentials on a RESTful error and
 * unregisters the listener.
 */
package cn.aldevia.sdk.v5.module.http;

import cn.aldevia.restful.XLinkRestfulError;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.task.Task;
import cn.aldevia.sdk.v5.listener.XLinkCloudListener;
import cn.aldevia.sdk.v5.manager.CloudConnectionState;
import cn.aldevia.sdk.v5.manager.XLinkCloudConnectionManager;
import cn.aldevia.sdk.v5.manager.XLinkUser;
import cn.aldevia.sdk.v5.manager.XLinkUserManager;
import cn.aldevia.sdk.v5.model.EventNotify;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import org.jetbrains.annotations.NotNull;

/**
 * 需要获取鉴权信息
 * @param <T>
 */
public abstract class XLinkAuthorizeRequestTask<T> extends XLinkHttpRequestTask<T> {
    private static final String TAG = "XLinkAuthorizeRequestTask";

    /**
     * Created in onStart and removed in onStop, so it only hears cloud state changes while the
     * task runs.
     */
    private XLinkAuthorizeRequestTask.CloudLoginCallbackImp cloudLoginCallback;
    /**
     * Saved when a reconnect is started; a non-null pendingResult also makes onRetry refuse any
     * retry.
     */
    private String pendingAccessToken;
    private T pendingResult;

    protected XLinkAuthorizeRequestTask(Builder builder) {
        super(builder);
    }

    @Override
    public void onStart(Task<T> task) {
        super.onStart(task);
        cloudLoginCallback = new XLinkAuthorizeRequestTask.CloudLoginCallbackImp();
        XLinkCloudConnectionManager manager = XLinkCloudConnectionManager.getInstance();
        manager.addCloudListener(cloudLoginCallback);
    }

    @Override
    protected boolean interruptApiResult(@NotNull T result) {
        //save user
        XLinkUserManager userManager = XLinkUserManager.getInstance();
        XLinkUser user = new XLinkUser();
        getUserAuthorize(result, user);
        userManager.setCloudAuthString(user.getAuthString());
        userManager.setUid(user.getUid());
        userManager.setAccessToken(user.getAccessToken());
        userManager.setRefreshToken(user.getRefreshToken());
        userManager.setExpiredTime(user.getExpiredTime());
        // With the config off or the cloud already connected, this returns false and the base
        // callback sets the result at once.
        if (XLinkSDK.getConfig().isConnectCloudAfterAuthorizationFinished()) {
            if (!XLinkCloudConnectionManager.getInstance().isCloudConnected()) {
                XLinkSDK.disconnectCloud();
                XLinkSDK.connectCloud();
                // These are stored even when waitingCMConnected is false; the result is then set
                // at once, but onRetry still refuses retries.
                pendingAccessToken = user.getAccessToken();
                pendingResult = result;
                // True keeps the base callback from calling setResult, leaving the task open until
                // the listener completes it.
                return ((Builder) getBuilder()).waitingCMConnected;
            }
        }
        return false;
    }

    /**
     * 设置不重试<br/>
     * 连接成功后，会设置结果，不会进入onRetry
     */
    @Override
    public boolean onRetry(Task.Result<T> result) {
        if (pendingResult != null) {
            return false;
        }
        //call上次请求进行重试
        return super.onRetry(result);
    }

    @Override
    public void onStop(Task<T> task, Task.Result<T> result) {
        super.onStop(task, result);
        // Only this RESTful error type wipes the saved auth string, uid and tokens and drops the
        // cloud connection; other errors leave them.
        if (XLinkRestfulError.ErrorWrapper.Error.class.isInstance(result.error)) {
            XLinkUserManager userManager = XLinkUserManager.getInstance();
            userManager.setCloudAuthString("");
            userManager.setUid(0);
            userManager.setAccessToken("");
            userManager.setRefreshToken("");
            XLinkSDK.disconnectCloud();
            XLog.d(TAG, "XLinkAuthorizeTask onError:" + result.error.getMessage());
        }

        XLinkCloudConnectionManager manager = XLinkCloudConnectionManager.getInstance();
        manager.removeCloudListener(cloudLoginCallback);
        cloudLoginCallback = null;
    }

    protected abstract void getUserAuthorize(@NotNull T result, @NotNull XLinkUser user);

    private class CloudLoginCallbackImp implements XLinkCloudListener {
        @Override
        public void onCloudStateChanged(CloudConnectionState state) {
            if (state == CloudConnectionState.CONNECTED
                    && pendingResult != null
                    && !StringUtil.isEmpty(pendingAccessToken)) {
                String currentAccessToken = XLinkUserManager.getInstance().getAccessToken();
                // Completes only while the stored token still equals the one this task saved, so a
                // connection that comes up after the token changed does not finish this task.
                if (StringUtil.equals(pendingAccessToken, currentAccessToken)) {
                    setResult(pendingResult);
                }
            }
        }

        @Override
        public void onEventNotify(EventNotify eventNotify) {
        }
    }

    protected static abstract class Builder<T extends XLinkAuthorizeRequestTask<V>,
            B extends XLinkAuthorizeRequestTask.Builder, V> extends XLinkHttpRequestTask.Builder<T, B, V> {
        String corpId;
        boolean waitingCMConnected = true;

        protected Builder() {
            // Runs after the base builder's constructor, replacing its 15000 timeout with 30000.
            setTimeout(30000);
        }

        public B setCorpId(String corpId) {
            this.corpId = corpId;
            return (B) this;
        }

        public B setWaitingCMConnected(boolean waitingCMConnected) {
            this.waitingCMConnected = waitingCMConnected;
            return (B) this;
        }
    }
}
