/*
 * Pairing record for one device that holds two parts. One is a handshake session built from the
 * device's exchange settings, created by ofDevice. The other is the pairing id and signature, set
 * by ofPairing or by the setters. The handshake is completed through applyHandshake, which gives
 * the session its device key and id. Equality and hashing use the signature alone.
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.JsonBuilder;
import org.json.JSONObject;
import cn.aldevia.sdk.core.java.encrypt.EncryptManager;
import cn.aldevia.sdk.core.java.encrypt.KeyExchange;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PairingSessionInfo implements PairingReadable {
    private PairingHandshakeSession handshakeSession;
    private short pairingId;
    private byte[] pairingSignature;

    private int hashCache;

    /**
     * Any exception from generating the handshake keys passes to the caller.
     */
    static PairingSessionInfo ofDevice(String deviceKey) throws Exception {
        return new PairingSessionInfo(deviceKey);
    }

    /**
     * Creates no handshake session, so isHandshakeSessionValid stays false and applyHandshake
     * returns false.
     */
    static PairingSessionInfo ofPairing(short pairingId, @NotNull byte[] pairingSignature) {
        return new PairingSessionInfo(pairingId, pairingSignature);
    }

    private PairingSessionInfo(String deviceKey) throws Exception {
        loadHandshakeSession(deviceKey);
    }

    private PairingSessionInfo(short pairingId, @NotNull byte[] pairingSignature) {
        this.setPairingId(pairingId);
        this.setPairingSignature(pairingSignature);
    }

    /**
     * If the device is unknown the session stays null and construction still succeeds; a session
     * that already exists is never replaced.
     */
    private SessionReadable loadHandshakeSession(String deviceKey) throws Exception {
        if (handshakeSession == null) {
            XLinkCoreDevice device = XLinkInnerLocalDeviceManager.getInstance().get(deviceKey);
            if (device != null) {
                handshakeSession = new PairingHandshakeSession(device.getMaxKeyExchangeParamLength(), (byte) device.getDHType());
            }
        }

        return handshakeSession;
    }

    @Override
    public short getPairingId() {
        return pairingId;
    }

    @NotNull
    @Override
    public byte[] getPairingSignature() {
        return pairingSignature != null ? pairingSignature : ByteUtil.EMPTY_BYTES;
    }

    @Nullable
    @Override
    public SessionReadable getHandshakeSession() {
        return handshakeSession;
    }

    @Override
    public boolean isHandshakeSessionValid() {
        return handshakeSession != null && handshakeSession.isSessionValid();
    }

    @Override
    public boolean isPairingSessionValid() {
        // Depends only on the signature, not on the id or the handshake.
        return !ByteUtil.isEmpty(pairingSignature);
    }

    @NotNull
    @Override
    public JSONObject getPairingInfoJson(@NotNull JSONObject obj, @NotNull String idKey, @NotNull String signatureKey) {
        // The id is written as a string of ByteUtil.unshortToInt's result, and the signature as
        // hex.
        obj.put(idKey, String.valueOf(ByteUtil.unshortToInt(pairingId)));
        obj.put(signatureKey, ByteUtil.bytesToHex(pairingSignature));
        return obj;
    }

    public boolean applyHandshake(String deviceKey, String sessionId, byte[] devPubKey) {
        // Returns false and changes nothing if there is no handshake session or the device is not
        // found.
        if (this.handshakeSession != null) {
            XLinkCoreDevice device = XLinkInnerLocalDeviceManager.getInstance().get(deviceKey);
            if (device != null) {
                KeyExchange keyExchange = EncryptManager.getInstance().getKeyExchange((byte) device.getDHType());
                // Derives the handshake secret before the id is set, as
                // LocalSessionHandler.setupSession also does.
                this.handshakeSession.updateDevSessionPubKey(keyExchange, devPubKey);
                this.handshakeSession.setSessionId(sessionId);
                return true;
            }
        }

        return false;
    }

    @NotNull
    public PairingHandshakeSession getHandshake() {
        return this.handshakeSession;
    }

    public void setPairingId(short pairingId) {
        this.pairingId = pairingId;
    }

    public void setPairingSignature(byte[] pairingSignature) {
        this.pairingSignature = pairingSignature;
        // Only the signature feeds hashCode, so this setter must clear the cache; setPairingId
        // needs no reset.
        this.hashCache = 0;
    }

    @Override
    public int hashCode() {
        // A hash of 0, for example from a null signature, is recomputed on each call.
        if (this.hashCache == 0) {
            this.hashCache = Arrays.hashCode(this.pairingSignature);
        }
        return this.hashCache;
    }

    @Override
    public boolean equals(Object obj) {
        if (!CommonUtil.isClassEquals(this.getClass(), obj)) {
            return false;
        }

        PairingSessionInfo that = (PairingSessionInfo) obj;
        // Two records with the same signature bytes are equal even when their ids or handshakes
        // differ.
        return Arrays.equals(this.pairingSignature, that.pairingSignature);
    }

    @Override
    public String toString() {
        return JsonBuilder.newJsonBuilder()
            .put("pairingId", pairingId)
            .putBytesToHex("pairingSignature", pairingSignature)
            .toString();
    }
}
