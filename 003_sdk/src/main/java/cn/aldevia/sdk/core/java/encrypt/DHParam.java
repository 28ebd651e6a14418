/*
 * Holds a key-exchange modulus as bytes and a one-byte generator, and renders both as hex for
 * logging. The fields are public and the array is stored by reference.
 */
package cn.aldevia.sdk.core.java.encrypt;

import cn.aldevia.sdk.common.ByteUtil;

public class DHParam {
    public byte[] dhParamP;
    public byte dhParamG;

    public DHParam(byte[] dhParamP, byte dhParamG){
        this.dhParamP = dhParamP;
        this.dhParamG = dhParamG;
    }

    public byte[] getDhParamP() {
        return dhParamP;
    }

    public byte getDhParamG() {
        return dhParamG;
    }

    @Override
    public String toString() {
        return "DHParam{" +
                "dhParamP=" + ByteUtil.bytesToHex(dhParamP) +
                ", dhParamG=" + ByteUtil.byteToHex(dhParamG) +
                '}';
    }
}
