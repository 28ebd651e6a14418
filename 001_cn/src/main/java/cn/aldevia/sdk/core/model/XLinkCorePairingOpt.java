package cn.aldevia.sdk.core.model;

public class XLinkCorePairingOpt {

    /**
     * 配对类型：ticket
     */
    public static final byte PAIRING_OPTION_TICKET = 1;

    /**
     * 配对类型：pin code
     */
    public static final byte PAIRING_OPTION_PIN_CODE = 2;

    /**
     * 票据信息
     */
    private byte[] ticket;

    /**
     * pin code
     */
    private byte[] pinCode;

    public byte[] getTicket() {
        return ticket;
    }

    public byte[] getPinCode() {
        return pinCode;
    }

    /**
     * The pin code bytes that local pairing sends (encrypted).
     */
    public void setPinCode(byte[] pinCode) {
        this.pinCode = pinCode;
    }

    public void setTicket(byte[] ticket) {
        this.ticket = ticket;
    }
}
