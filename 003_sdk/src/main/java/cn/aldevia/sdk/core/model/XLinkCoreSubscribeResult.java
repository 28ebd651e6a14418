/*
 * Plain holder filled field by field through setters; of its fields, only the device id can be
 * read back.
 */
package cn.aldevia.sdk.core.model;

/**
 * The cloud's answer to a device subscription.
 */
public class XLinkCoreSubscribeResult {
    private short msgId;
    private int deviceId;
    private byte result;
    private short pairingId;
    /**
     * The setter keeps the caller's array reference, so later changes to that array show here.
     */
    private byte[] pairingKey;

    public void setMsgId(short msgId) {
        this.msgId = msgId;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public void setResult(byte result) {
        this.result = result;
    }

    public void setPairingId(short pairingId) {
        this.pairingId = pairingId;
    }

    public void setPairingKey(byte[] pairingKey) {
        this.pairingKey = pairingKey;
    }
}
