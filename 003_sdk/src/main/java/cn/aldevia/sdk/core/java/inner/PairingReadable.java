/*
 * Read-only view of a pairing record: validity flags, the pairing id and signature, the optional
 * handshake session, and a JSON export under caller-chosen keys.
 */
package cn.aldevia.sdk.core.java.inner;

import org.json.JSONObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PairingReadable {
    boolean isPairingSessionValid();

    boolean isHandshakeSessionValid();

    short getPairingId();

    @NotNull
    byte[] getPairingSignature();

    @Nullable
    SessionReadable getHandshakeSession();

    @NotNull
    JSONObject getPairingInfoJson(@NotNull JSONObject object,
                                  @NotNull String idKey,
                                  @NotNull String signatureKey);
}
