/*
 * A CoreInterceptor hook over pairing sessions keyed by MAC. It can update, delete and read them,
 * and generate them for local or cloud use. It records handshake results and writes pairing info
 * into a caller-supplied JSONObject. Reads may return null, while both generate methods are
 * declared non-null.
 */
package cn.aldevia.sdk.core.java.inner;

import org.json.JSONObject;
import cn.aldevia.sdk.core.CoreInterceptor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PairingSessionActionInterceptor extends CoreInterceptor {
    boolean updatePairingSession(String mac, short productCode, byte[] cipherId);

    void deletePairingSession(String mac);

    @Nullable
    PairingReadable getReadablePairingSession(String mac);

    @NotNull
    PairingReadable generatePairingSessionForLocal(String mac, String deviceTag);
    @NotNull
    PairingReadable generatePairingSessionForCloud(String mac, short productCode, @NotNull byte[] cipherId);
    boolean updateHandshakeSession(String mac, String deviceTag, String sessionId, byte[] devSessionPubKey);

    void getPairInfoJson(@NotNull JSONObject result);
}
