/*
 * Mutable holder for a pairing outcome: a result code fixed by the constructor, plus a pairing id
 * and signature set afterwards. The result is kept as an int, but its setter takes a byte, so any
 * later value is limited to -128..127.
 */
package cn.aldevia.sdk.core.model;

import java.util.Arrays;

public class XLinkCorePairingResult {
    private int result;//byte
    private short pairingId;
    private byte[] pairingSignature;

    public XLinkCorePairingResult(int result) {
        this.result = result;
    }

    public int getResult() {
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

    @Override
    public String toString() {
        // Arrays.toString prints the signature as signed decimal bytes, or the text null if it was
        // never set.
        return "XLinkCorePairingResult{" +
                "result=" + result +
                ", pairingId=" + pairingId +
                ", pairingSignature=" + Arrays.toString(pairingSignature) +
                '}';
    }
}
