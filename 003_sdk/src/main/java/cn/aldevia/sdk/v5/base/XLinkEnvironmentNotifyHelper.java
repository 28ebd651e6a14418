/*
 * Keeps one process-wide set of network-change listeners and notifies them with a bitmask that
 * encodes which networks are available. notifyNetworkEnvironmentChanged packs two booleans into
 * the mask, and listeners decode it with isWifiAvailable and isOtherNetworkAvailable. The instance
 * is created lazily on the first getInstance call, and release empties the listener set but keeps
 * the instance.
 */
package cn.aldevia.sdk.v5.base;

import cn.aldevia.sdk.v5.listener.XLinkEnvironmentChangedListener;

import java.util.HashSet;
import java.util.Set;

/**
 * 管理网络环境变化监听器，并在网络状态变化时通知它们
 */
public class XLinkEnvironmentNotifyHelper {

    /**
     * A HashSet holds each listener at most once and gives no order for notification; every access
     * to it locks on the set itself.
     */
    private final Set<XLinkEnvironmentChangedListener> mChangedListeners = new HashSet<>();
    /**
     * These are separate bits, so Wi-Fi alone gives 1, other alone gives 2, and both together give
     * 3.
     */
    public static final int MASK_NETWORK_WIFI = 1;
    public static final int MASK_NETWORK_OTHER = 1 << 1;

    /**
     * The JVM initializes Holder on the first getInstance call and does so exactly once, which
     * makes the instance lazy without explicit locking.
     */
    private static final class Holder {
        private static final XLinkEnvironmentNotifyHelper INSTANCE = new XLinkEnvironmentNotifyHelper();
    }

    public static XLinkEnvironmentNotifyHelper getInstance() {
        return Holder.INSTANCE;
    }

    public static void release() {
        getInstance().removeAllLisetener();
    }

    private XLinkEnvironmentNotifyHelper() {
    }

    public void addEnvironmentChangedListener(XLinkEnvironmentChangedListener listener) {
        if (listener != null) {
            synchronized (mChangedListeners) {
                mChangedListeners.add(listener);
            }
        }
    }

    public void removeEnvironmentChangedListener(XLinkEnvironmentChangedListener listener) {
        if (listener != null) {
            synchronized (mChangedListeners) {
                mChangedListeners.remove(listener);
            }
        }
    }

    public void removeAllLisetener(){
        synchronized (mChangedListeners) {
            mChangedListeners.clear();
        }
    }

    public boolean isContains(XLinkEnvironmentChangedListener listener) {
        synchronized (mChangedListeners) {
            // A null listener always yields false rather than being looked up in the set.
            return listener != null ? mChangedListeners.contains(listener) : false;
        }
    }

    /**
     * For mask 3 both checks return true; for mask 2 only isOtherNetworkAvailable returns true.
     */
    public boolean isWifiAvailable(int mask) {
        return (mask & MASK_NETWORK_WIFI) > 0;
    }

    public boolean isOtherNetworkAvailable(int mask) {
        return (mask & MASK_NETWORK_OTHER) > 0;
    }

    public void notifyNetworkEnvironmentChanged(boolean isWifiAvailable, boolean isOtherAvailable) {
        // When there are no listeners, the method returns without building a mask.
        if (mChangedListeners.size() > 0) {
            // For example, Wi-Fi available and other unavailable gives a mask of 1.
            int mask = 0;
            if (isWifiAvailable) {
                mask |= MASK_NETWORK_WIFI;
            }
            if (isOtherAvailable) {
                mask |= MASK_NETWORK_OTHER;
            }
            Set<XLinkEnvironmentChangedListener> snapshot;
            synchronized (mChangedListeners) {
                // Listeners run on a copy taken while the lock is held, so they may add or remove
                // listeners from inside onNetworkChanged.
                snapshot = new HashSet<>(mChangedListeners);
            }
            for (XLinkEnvironmentChangedListener listener : snapshot) {
                listener.onNetworkChanged(mask);
            }
        }
    }
}
