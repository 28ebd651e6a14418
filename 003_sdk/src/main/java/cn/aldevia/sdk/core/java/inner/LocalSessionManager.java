/*
 * Package-private singleton AbsManager that stores LocalSession entries keyed by String. It is
 * created lazily on the first getInstance call.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.data.AbsManager;

import org.jetbrains.annotations.NotNull;

final class LocalSessionManager extends AbsManager<String,LocalSession> {

    private final static class Holder {
        private final static LocalSessionManager INSTANCE = new LocalSessionManager();
    }

    @NotNull
    public static LocalSessionManager getInstance() {
        return Holder.INSTANCE;
    }

    private LocalSessionManager() {
    }

}
