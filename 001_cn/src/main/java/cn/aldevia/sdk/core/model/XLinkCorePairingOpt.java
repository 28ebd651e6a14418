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
    private short pinCode;

    public byte[] getTicket() {
        return ticket;
    }

    public short getPinCode() {
        return pinCode;
    }

    /**
     * The pin is a signed short. A code cast from 40000 reads back as -25536.
     */
    public void setPinCode(short pinCode) {
        this.pinCode = pinCode;
    }

    public void setTicket(byte[] ticket) {
        this.ticket = ticket;
    }
}
