/*
 * Carries a pairing outcome: a result byte given at construction, plus a pairing id and signature
 * that stay 0 and null until set.
 */
package cn.aldevia.sdk.core.model;

import java.util.Arrays;

public class XLinkCorePairingResult {

    private byte result;
    private short pairingId;
    private byte[] pairingSignature;

    public XLinkCorePairingResult(byte result) {
        this.result = result;
    }

    public byte getResult() {
        return result;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public short getPairingId() {
        return pairingId;
    }

    public void setPairingId(short pairingId) {
        this.pairingId = pairingId;
    }

    public byte[] getPairingSignature() {
        return pairingSignature;
    }

    public void setPairingSignature(byte[] pairingSignature) {
        this.pairingSignature = pairingSignature;
    }

    /**
     * The signature prints as signed decimal bytes, or as "null" when unset.
     */
    @Override
    public String toString() {
        return "XLinkCorePairingResult{" +
                "result=" + result +
                ", pairingId=" + pairingId +
                ", pairingSignature=" + Arrays.toString(pairingSignature) +
                '}';
    }
}
