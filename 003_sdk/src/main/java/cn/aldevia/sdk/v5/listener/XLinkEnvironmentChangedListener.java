package cn.aldevia.sdk.v5.listener;

/**
 * Told of each change of the network the app runs on.
 */
public interface XLinkEnvironmentChangedListener {
    void onNetworkChanged(int networkState);
}
