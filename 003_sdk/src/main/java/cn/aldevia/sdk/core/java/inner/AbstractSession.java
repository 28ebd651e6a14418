/*
 * Holds the key material for one encrypted session: the app's key pair, the P and G parameters,
 * the device's public key, the derived secret and a session id. The app side of the exchange is
 * fixed at construction, either passed in or freshly generated from a KeyExchange. The secret is
 * derived only when updateDevSessionPubKey receives a different device key. A session counts as
 * valid once it has both a non-empty secret and a non-empty id. Subclasses only supply the tag
 * used in log lines, and equality and hashing follow the secret alone.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.JsonBuilder;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.encrypt.DHParam;
import cn.aldevia.sdk.core.java.encrypt.EncryptManager;
import cn.aldevia.sdk.core.java.encrypt.KeyExchange;
import cn.aldevia.sdk.core.java.encrypt.KeyExchangeParams;
import cn.aldevia.sdk.core.java.encrypt.DHKeyPair;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class AbstractSession implements SessionReadable {
    /**
     * Starts as an empty string, so isSessionIdValid reports false until setSessionId supplies an
     * id.
     */
    String sessionId = "";
    byte[] appPubKey;
    byte[] appPriKey;
    byte[] devPubKey;
    DHParam dhParams;
    byte[] sessionKey;

    /**
     * Cached hash of sessionKey, where 0 means not yet computed; genSessionKey clears it whenever
     * the secret may have changed.
     */
    private int hashCache;

    protected abstract @NotNull String getSessionName();

    protected AbstractSession() {

    }

    /**
     * Stores the given app keys and parameters; devPubKey and sessionKey stay null until
     * updateDevSessionPubKey runs.
     */
    public AbstractSession(byte[] priKey, byte[] pubKey, DHParam dhParam) {
        this.setKeys(priKey, pubKey, dhParam);
    }

    /**
     * Generates fresh exchange parameters of paramLength for dhType and takes the app key pair
     * from them; any exception from the KeyExchange reaches the caller and no session is built.
     */
    public AbstractSession(short paramLength, byte dhType) throws Exception {
        KeyExchange keyExchange = EncryptManager.getInstance().getKeyExchange(dhType);
        KeyExchangeParams params = keyExchange.generateParams(paramLength);
        DHKeyPair keyPair = keyExchange.computeSharedKeyFromParams(params);
        DHParam dhParam = keyExchange.toDHParam(params);
        this.setKeys(keyPair.privateKey.getEncoded(), keyPair.publicKey.getEncoded(), dhParam);
    }

    private void setKeys(byte priKey[], byte pubKey[], DHParam dhParam){
        this.appPriKey = priKey;
        this.appPubKey = pubKey;
        this.dhParams = dhParam;
    }

    @Override
    public boolean isSessionValid() {
        // Both parts are required: a derived secret with no id, or an id with no secret, is still
        // invalid.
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
        // Returns the stored array itself, not a copy, and ByteUtil.EMPTY_BYTES when no secret has
        // been derived.
        if (sessionKey == null)
            return ByteUtil.EMPTY_BYTES;
        return sessionKey;
    }

    @NotNull
    @Override
    public byte[] getAppSessionPubKey() {
        // Hands out a copy so callers cannot change the stored key.
        if (appPubKey != null)
            return Arrays.copyOf(appPubKey, appPubKey.length);
        return ByteUtil.EMPTY_BYTES;
    }

    @NotNull
    @Override
    public byte[] getAppSessionPriKey() {
        if (appPriKey != null)
            return Arrays.copyOf(appPriKey, appPriKey.length);
        return ByteUtil.EMPTY_BYTES;
    }

    @NotNull
    @Override
    public byte[] getDevSessionPubKey() {
        if (devPubKey != null)
            return Arrays.copyOf(devPubKey, devPubKey.length);
        return ByteUtil.EMPTY_BYTES;
    }

    @NotNull
    @Override
    public byte[] getDHParamP() {
        if (this.dhParams != null && this.dhParams.dhParamP != null)
            return this.dhParams.dhParamP;
        return ByteUtil.EMPTY_BYTES;
    }

    @Override
    public byte getDHParamG() {
        // Yields 0 when no parameters are held, which toString prints as DHParam-G.
        if (this.dhParams != null)
            return this.dhParams.dhParamG;
        return 0;
    }

    /**
     * Arrays.equals compares contents and treats two nulls as equal, so passing the same key bytes
     * twice derives the secret only once.
     */
    public void updateDevSessionPubKey(@NotNull KeyExchange keyExchange, byte[] devPubKey) {
        if (!Arrays.equals(this.devPubKey, devPubKey)) {
            XLog.d(getSessionName(), "devSessionPubKey is update and sessionKey need to update too");
            this.devPubKey = devPubKey;
            genSessionKey(keyExchange);
        }
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }


    private void genSessionKey(@NotNull KeyExchange keyExchange) {

        // If any input is missing the secret is cleared rather than left over from an earlier
        // device key.
        if (!(devPubKey == null || appPriKey == null || this.dhParams == null)) {
            try {
                // G is held as a single byte and is wrapped in a one-element array for
                // computeSecret.
                this.sessionKey = keyExchange.computeSecret(devPubKey, appPriKey, this.dhParams.dhParamP, new byte[]{dhParams.dhParamG});
                if (sessionKey == null) {
                    XLog.d(getSessionName(), "weird,happened in [genSessionKey] params for generating key should not be null,maybe " +
                            "start open session in a wrong way");
                } else {
                    XLog.d(getSessionName(), "generate session key success");
                }
            } catch (Exception e) {
                XLog.e(getSessionName(), "generate session key fail:" + e.getMessage());
                // A failed derivation leaves no secret, so isSessionValid turns false.
                this.sessionKey = null;
            }
        } else {
            this.sessionKey = null;
        }

        // Forces hashCode to recompute from the new secret on its next call.
        this.hashCache = 0;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode(null) is 0, so a session with no secret leaves the cache at 0 and
        // recomputes on every call.
        if (this.hashCache == 0) {
            this.hashCache = Arrays.hashCode(this.sessionKey);
        }

        return this.hashCache;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!CommonUtil.isClassEquals(this.getClass(), obj)) {
            return false;
        }

        AbstractSession that = (AbstractSession) obj;
        // Compares secrets only, so two sessions of the same class that both lack a secret are
        // equal; this matches hashCode.
        return Arrays.equals(this.sessionKey, that.sessionKey);
    }

    @Override
    public String toString() {
        // The private key and the secret appear only as "<hidden>" or "", never as hex.
        return JsonBuilder.newJsonBuilder()
                .putBytesToHex("devSessionPubKey", devPubKey)
                .put("appSessionPriKey", ByteUtil.isEmpty(appPriKey) ? "" : "<hidden>")
                .putBytesToHex("appSessionPubKey", appPubKey)
                .put("sessionId", sessionId)
                .put("sessionKey", ByteUtil.isEmpty(sessionKey) ? "" : "<hidden>")
                .putBytesToHex("DHParam-P", getDHParamP())
                .put("DHParam-G", getDHParamG())
                .toString();
    }
}
