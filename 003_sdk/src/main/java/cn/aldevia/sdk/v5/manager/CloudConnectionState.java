package cn.aldevia.sdk.v5.manager;

/**
 * State of the SDK's cloud connection. Dependent tasks receive the ordinal as their result.
 */
public enum CloudConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
