/*
 * Read-only view of a session: separate validity flags for the session and its id, the secret key,
 * and the app and device DH values with the modulus and generator.
 */
package cn.aldevia.sdk.core.java.inner;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SessionReadable {

    boolean isSessionValid();

    boolean isSessionIdValid();

    @Nullable
    String getSessionId();

    @NotNull
    byte[] getSessionSecretKey();

    @NotNull
    byte[] getAppSessionPriKey();

    @NotNull
    byte[] getAppSessionPubKey();

    @NotNull
    byte[] getDevSessionPubKey();

    @NotNull
    byte[] getDHParamP();

    byte getDHParamG();
}
