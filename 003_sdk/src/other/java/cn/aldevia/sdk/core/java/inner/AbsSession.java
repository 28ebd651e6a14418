/*
 * Shared state for a Diffie-Hellman style session: the app's key pair and DH parameters, the
 * device's public key, the derived session key and a session id. Keys are either passed in
 * ready-made or generated from a key size and DH type via EncryptManager. Setting a different
 * device public key recomputes the session key from it, the app private key and p/g. A session is
 * valid only once it holds both a non-empty key and a non-empty id, and equality and hash depend
 * solely on the session key.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.JsonBuilder;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.encrypt.DHAlgorithm;
import cn.aldevia.sdk.core.java.encrypt.DHKeyPair;
import cn.aldevia.sdk.core.java.encrypt.DHKeyParams;
import cn.aldevia.sdk.core.java.encrypt.DHParam;
import cn.aldevia.sdk.core.java.encrypt.EncryptManager;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbsSession implements SessionReadable {

    /**
     * Caches Arrays.hashCode(sessionKey); 0 means not yet computed, so a key whose hash is 0 is
     * recomputed on each call. It is reset whenever the key is regenerated.
     */
    private int hashCache;
    /**
     * Starts empty, so isSessionIdValid is false until setSessionId stores a non-empty id.
     */
    String sessionId = "";
    byte[] sessionKey;
    DHParam dhParam;

    @NotNull
    protected abstract String getName();

    byte[] devSessionPubKey;
    byte[] appSessionPriKey;
    byte[] appSessionPubKey;

    protected AbsSession() {}
    public AbsSession(byte[] appSessionPriKey, byte[] appSessionPubKey, DHParam dhParam) {
        setKeys(appSessionPriKey, appSessionPubKey, dhParam);
    }

    /**
     * Generates fresh parameters for keySize, then a key pair from them, then the p/g form of
     * those parameters; any failure propagates, and XLinkCoreLocalSessionInterceptor turns it into
     * a null session.
     */
    public AbsSession(short keySize, byte dhType) throws Exception {
        DHAlgorithm dhAlgorithm = EncryptManager.getInstance().getDHAlgorithm(dhType);
        DHKeyParams params = dhAlgorithm.generateKeyParams(keySize);
        DHKeyPair keyPair = dhAlgorithm.generateKeyPair(params);
        DHParam dhParam = dhAlgorithm.getDHParam(params);
        setKeys(
                keyPair.privateKey.getEncoded(),
                keyPair.publicKey.getEncoded(),
                dhParam
        );
    }

    private void setKeys(byte[] appSessionPriKey, byte[] appSessionPubKey, DHParam dhParam) {
        this.appSessionPriKey = appSessionPriKey;
        this.appSessionPubKey = appSessionPubKey;
        this.dhParam = dhParam;
    }

    @Override
    public boolean isSessionValid() {
        return !ByteUtil.isEmpty(sessionKey) && isSessionIdValid();
    }

    @Override
    public boolean isSessionIdValid() {
        return !StringUtil.isEmpty(sessionId);
    }

    @Nullable
    @Override
    public String getSessionId() {
        return sessionId;
    }

    @NotNull
    @Override
    public byte[] getSessionSecretKey() {
        // Returns the stored array itself rather than a copy, unlike the three key getters below;
        // the result is empty when no key exists.
        return sessionKey == null ? ByteUtil.EMPTY_BYTES : sessionKey;
    }

    @NotNull
    @Override
    public byte[] getAppSessionPubKey() {
        if (appSessionPubKey != null) {
            return Arrays.copyOf(appSessionPubKey, appSessionPubKey.length);
        } else {
            return ByteUtil.EMPTY_BYTES;
        }
    }

    @NotNull
    @Override
    public byte[] getAppSessionPriKey() {
        if (appSessionPriKey != null) {
            return Arrays.copyOf(appSessionPriKey, appSessionPriKey.length);
        } else {
            return ByteUtil.EMPTY_BYTES;
        }
    }

    @NotNull
    @Override
    public byte[] getDevSessionPubKey() {
        if (devSessionPubKey != null) {
            return Arrays.copyOf(devSessionPubKey, devSessionPubKey.length);
        } else {
            return ByteUtil.EMPTY_BYTES;
        }
    }

    @NotNull
    @Override
    public byte[] getDHParamP() {
        if (dhParam != null && dhParam.p != null) {
            // Like the session key, p is returned without copying.
            return dhParam.p;
        } else {
            return ByteUtil.EMPTY_BYTES;
        }
    }

    @Override
    public byte getDHParamG() {
        if (dhParam != null) {
            return dhParam.g;
        } else {
            // 0 stands in for absent DH parameters here and in toString.
            return 0;
        }
    }

    public void setDevSessionPubKey(@NotNull DHAlgorithm dhInterface, byte[] devSessionPubKey) {
        // Arrays.equals treats two nulls as equal, so passing the same key again, even null twice,
        // keeps the existing session key. Any changed key, including null, triggers regeneration,
        // and a null key leaves the session key cleared.
        if (!Arrays.equals(this.devSessionPubKey, devSessionPubKey)) {
            XLog.d(getName(), "devSessionPubKey is update and sessionKey need to update too");
            this.devSessionPubKey = devSessionPubKey;
            generateSessionKey(dhInterface);
        }
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    private void generateSessionKey(@NotNull DHAlgorithm dhInterface) {
        // Any missing input leaves no session key, which makes isSessionValid false until a usable
        // device key arrives.
        if (devSessionPubKey != null && appSessionPriKey != null && dhParam != null) {
            try {
                // g travels as a one-byte array, so only single-byte generators fit this call.
                sessionKey = dhInterface.generateSessionKey(devSessionPubKey, appSessionPriKey, dhParam.p, new byte[]{dhParam.g});
                if (sessionKey == null) {
                    XLog.d(getName(), "weird,happened in [genSessionKey] params for generating key should not be null,maybe start open session in a wrong way");
                } else {
                    XLog.d(getName(), "generate session key success");
                }
            } catch (Exception e) {
                XLog.e(getName(), "generate session key fail:" + e.getMessage());
                // Clearing on failure ensures a key derived from an earlier device public key
                // never outlives a failed update.
                sessionKey = null;
            }
        } else {
            sessionKey = null;
        }
        // The key has changed or been cleared, so the cached hash must be recomputed on next use.
        hashCache = 0;
    }

    @Override
    public int hashCode() {
        if (hashCache == 0) {
            hashCache = Arrays.hashCode(sessionKey);
        }
        return hashCache;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!CommonUtil.isClassEquals(getClass(), o)) return false;

        AbsSession session = (AbsSession) o;
        // Only sessionKey is compared, so two sessions that both lack a key count as equal
        // regardless of their ids or public keys, consistent with hashCode.
        return Arrays.equals(this.sessionKey, session.sessionKey);
    }

    @Override
    public String toString() {
        return JsonBuilder.newJsonBuilder()
                .putBytesToHex("devSessionPubKey", devSessionPubKey)
                .put("appSessionPriKey", ByteUtil.isEmpty(appSessionPriKey) ? "" : "<hidden>")
                .putBytesToHex("appSessionPubKey", appSessionPubKey)
                .put("sessionId", sessionId)
                .put("sessionKey", ByteUtil.isEmpty(sessionKey) ? "" : "<hidden>")
                .putBytesToHex("DHParam-P", getDHParamP())
                .put("DHParam-G", getDHParamG())
                .toString();
    }
}
