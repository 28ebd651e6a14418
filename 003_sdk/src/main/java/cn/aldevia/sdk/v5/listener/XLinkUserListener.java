package cn.aldevia.sdk.v5.listener;

/**
 * Told when the user is logged out, and why.
 */
public interface XLinkUserListener {
    void onUserLogout(LogoutReason reason);

    enum LogoutReason {
        USER_LOGOUT,
        SINGLE_SIGN_KICK_OFF,
        TOKEN_EXPIRED,
    }
}
