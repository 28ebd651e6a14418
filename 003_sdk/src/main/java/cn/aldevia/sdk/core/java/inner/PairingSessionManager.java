/*
 * Package-private singleton AbsManager holding PairingSessionInfo entries keyed by String. It is
 * created lazily on the first getInstance call, and the private constructor blocks other
 * instances.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.data.AbsManager;

import org.jetbrains.annotations.NotNull;

final class PairingSessionManager extends AbsManager<String, PairingSessionInfo> {

    private final static class Holder {
        private final static PairingSessionManager INSTANCE = new PairingSessionManager();
    }

    @NotNull
    public static PairingSessionManager getInstance() {
        return Holder.INSTANCE;
    }

    private PairingSessionManager() {
    }

}
