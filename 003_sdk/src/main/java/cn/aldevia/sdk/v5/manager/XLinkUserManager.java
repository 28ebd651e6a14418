/*
 * Single shared instance that owns the current XLinkUser and serves as the SDK's auth provider. It
 * forwards token and id reads to that user, returning null or 0 when there is none. Most setters
 * change the user and then push its authorization string and uid into XLinkCoreConfig through
 * updateUserInstance. Plugin tokens are kept apart, one per plugin type. Each logout path wipes
 * credentials first, then disconnects or stops the SDK, and only then tells the listener why.
 */
package cn.aldevia.sdk.v5.manager;

import cn.aldevia.restful.XLinkAuthProvider;
import cn.aldevia.restful.XLinkPluginAuthProvider;
import cn.aldevia.restful.api.plugin.PluginTypeEnum;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.common.http.HttpCallback;
import cn.aldevia.sdk.common.http.HttpRequest;
import cn.aldevia.sdk.common.http.HttpResponse;
import cn.aldevia.sdk.common.http.HttpRunnable;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.java.inner.PairingReadable;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.protocol.ProtocolManager;
import cn.aldevia.sdk.v5.listener.XLinkUserListener;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XLinkUserManager implements XLinkAuthProvider, XLinkPluginAuthProvider {

    private static final String TAG = "XLinkUserManager";
    private XLinkUser mUser;
    private XLinkUserListener mListener;
    private Map<PluginTypeEnum, String> mPluginAccessTokens = new ConcurrentHashMap<>();

    /**
     * When the given id is not positive, falls back to the current user's id; 0 or -1 yields
     * getUid(), which is 0 when no user is set.
     */
    public static int checkUserId(int uid) {
        if (uid > 0) {
            return uid;
        }
        return getInstance().getUid();
    }

    /**
     * init creates an empty XLinkUser, so mUser is non-null from construction until setUser is
     * given null.
     */
    private XLinkUserManager() {
        init();
    }

    public XLinkUser getUser() {
        return mUser;
    }

    /**
     * Accepts null; the config push then sends a null server address and uid 0.
     */
    public void setUser(XLinkUser user) {
        this.mUser = user;
        updateUserInstance();
    }

    public void setExpiredTime(int expiredTime) {
        if (mUser != null) {
            mUser.setExpiredTime(expiredTime);
            updateUserInstance();
        }
    }

    public void setCloudAuthString(String cloudAuthString) {
        if (mUser != null) {
            mUser.setAuthString(cloudAuthString);
            updateUserInstance();
        }
    }

    public void setAccessToken(String accessToken) {
        if (mUser != null) {
            mUser.setAccessToken(accessToken);
            updateUserInstance();
        }
    }

    /**
     * Unlike the other setters, this pushes the config even when no user is set, sending uid 0 and
     * a null auth string.
     */
    public void setUid(int uid) {
        if (mUser != null) {
            mUser.setUid(uid);
        }
        updateUserInstance();
    }

    @Override
    public void setRefreshToken(String refreshToken) {
        if (mUser != null) {
            mUser.setRefreshToken(refreshToken);
            updateUserInstance();
        }
    }

    /**
     * Reauthorization is handled as an expired session: the user's hook runs, then tokenExpired
     * clears credentials, stops the SDK and reports TOKEN_EXPIRED.
     */
    @Override
    public void onReauthorization() {
        if (mUser != null) {
            mUser.onReauthorization();
        }
        tokenExpired();
    }

    @Override
    public String getPluginAppId(PluginTypeEnum pluginType) {
        return XLinkSDK.getConfig().getXLinkApiConfig().getPluginId(pluginType);
    }

    @Override
    public String getPluginAccessToken(PluginTypeEnum pluginType) {
        // ConcurrentHashMap holds no null keys or values, so a null type reads as no token and is
        // ignored on write. A null token removes the plugin's entry.
        if(pluginType == null)
            return null;

        return mPluginAccessTokens.get(pluginType);
    }

    @Override
    public void setPluginAccessToken(PluginTypeEnum pluginType, String accessToken) {
        if(pluginType == null)
            return;

        if(accessToken == null)
            mPluginAccessTokens.remove(pluginType);
        else
            mPluginAccessTokens.put(pluginType, accessToken);
    }

    @Override
    public String getAccessToken() {
        return mUser != null ? mUser.getAccessToken() : null;
    }

    @Override
    public String getRefreshToken() {
        return mUser != null ? mUser.getRefreshToken() : null;
    }

    @Override
    public int getExpiredTime() {
        return mUser != null ? mUser.getExpiredTime() : 0;
    }

    @Override
    public int getAppId() {
        return mUser != null ? mUser.getAppId() : 0;
    }

    public int getUid() {
        return mUser != null ? mUser.getUid() : 0;
    }

    public String getAuthString() {
        return mUser != null ? mUser.getAuthString() : null;
    }

    /**
     * 删除服务器上的设备订阅关系
     */
    public void removeDeviceSubscribedInfo(int uid, final int xDeviceId, @NotNull final String deviceMac, @Nullable final HttpCallback callback) {
        XLog.d(TAG, "remove pairing info:" + deviceMac);
        // The delete request is sent only when a valid pairing session exists for this MAC,
        // xDeviceId is positive and the protocol version is at least 6. Otherwise nothing is sent
        // and callback is never called.
        final PairingReadable pairing = XLinkCoreDeviceManager.getInstance().findPairing(deviceMac);
        //判断是否已配网
        if (pairing != null && pairing.isPairingSessionValid()) {
            if(xDeviceId > 0) {
                //判断协议版本是否>=6
                if(ProtocolManager.getInstance().getProtocolVersion() >= 6) {
                    // uid is used as given, without checkUserId; each outcome is logged and then
                    // passed unchanged to the optional callback.
                    XLinkHttpProxy.getInstance().deleteDeviceSubscribedInfo(uid, xDeviceId).enqueue(new HttpCallback<String>() {
                        @Override
                        public void onSuccess(HttpRunnable<String> r, HttpResponse<String> response) {
                            XLog.d(TAG, "remove device pairing info success:" + deviceMac);
                            if (callback != null) {
                                callback.onSuccess(r, response);
                            }
                        }

                        @Override
                        public void onError(HttpRunnable<String> r, HttpResponse<String> response, Throwable throwable) {
                            XLog.d(TAG, "remove device pairing info fail:" + deviceMac);
                            if (callback != null) {
                                callback.onError(r, response, throwable);
                            }
                        }

                        @Override
                        public void onCancel(HttpRunnable<String> r, HttpRequest request) {
                            if (callback != null) {
                                callback.onCancel(r, request);
                            }
                        }
                    });
                }
            }

        }
    }

    public void setUserManagerListener(XLinkUserListener listener) {
        mListener = listener;
    }

    public void init() {
        initUser();
    }

    /**
     * The authorization string becomes the server address, and the uid serves as app type and, as
     * decimal text, as client id; uid 1024 gives client id "1024".
     */
    public void updateUserInstance() {
        XLinkCoreConfig.getInstance().setServerAddress(getInstance().getAuthString())
                .setAppType(getInstance().getUid())
                .setClientId(String.valueOf(getInstance().getUid()));
    }


    /**
     * Requires a uid above 0 (read through getAppId) and a non-empty authorization string. Tokens
     * are not checked, so after cleanBeforeLogout this returns false.
     */
    public boolean isUserAuthorized() {
        return mUser != null && mUser.getAppId() > 0 && !StringUtil.isEmpty(mUser.getAuthString());
    }

    public void initUser() {
        if (mUser == null) {
            mUser = new XLinkUser();
        }
    }


    /**
     * Leaves the SDK running and only disconnects the cloud, unlike the kick-off and token-expiry
     * paths, which stop it.
     */
    public void logout() {
        cleanBeforeLogout();
        XLinkSDK.disconnectCloud();
        if (mListener != null) {
            mListener.onUserLogout(XLinkUserListener.LogoutReason.USER_LOGOUT);
        }
    }

    void singleSignKickOff() {
        cleanBeforeLogout();
        XLinkSDK.stop();
        if (mListener != null) {
            mListener.onUserLogout(XLinkUserListener.LogoutReason.SINGLE_SIGN_KICK_OFF);
        }
    }

    public void tokenExpired() {
        cleanBeforeLogout();
        XLinkSDK.stop();
        if (mListener != null) {
            mListener.onUserLogout(XLinkUserListener.LogoutReason.TOKEN_EXPIRED);
        }
    }

    /**
     * Empties the tokens and auth string and sets the uid to 0, but keeps the expiry value and
     * does not update the core config. With no user set, a fresh empty XLinkUser is installed.
     */
    public void cleanBeforeLogout() {
        XLog.d(TAG, "clean user info");
        if (mUser != null) {
            mUser.setRefreshToken("");
            mUser.setAccessToken("");
            mUser.setAuthString("");
            mUser.setUid(0);
        } else {
            mUser = new XLinkUser();
        }
    }

    /**
     * The JVM initializes this holder on the first getInstance call, creating the one manager
     * lazily with no explicit locking, since class initialization runs once.
     */
    private static class LazyHolder {
        private static final XLinkUserManager instance = new XLinkUserManager();
    }

    public static XLinkUserManager getInstance() {
        return LazyHolder.instance;
    }
}
