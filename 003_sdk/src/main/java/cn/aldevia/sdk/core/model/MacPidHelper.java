/*
 * Keeps a device's MAC bytes, their hex text, its product id and a tag derived from both in step.
 * Setting the MAC refreshes the hex address and then the tag, and setting the product id refreshes
 * the tag. String input that StringUtil.isEmpty reports as empty is ignored, so the earlier value
 * is kept. Equality and hashing use only the tag.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;

import org.jetbrains.annotations.NotNull;

final public class MacPidHelper implements XLinkCoreDeviceReader {

    protected byte[] mMac;

    protected String mProductId = "";

    protected String mMacAddress = "";

    protected String mDeviceTag = "";

    public byte[] getMac() {
        return mMac;
    }

    public void setMac(byte[] mac) {
        this.mMac = mac;
        // The hex address must be refreshed first, because updateDeviceTag builds the tag from
        // mMacAddress, not from mMac.
        updateMacAddress();
        updateDeviceTag();
    }

    @NotNull
    @Override
    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        if (!StringUtil.isEmpty(macAddress))
            setMac(ByteUtil.hexToBytes(macAddress));
    }

    @NotNull
    @Override
    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        if (!StringUtil.isEmpty(productId)) {
            this.mProductId = productId;
            updateDeviceTag();
        }
    }

    @NotNull
    @Override
    public String getDeviceTag() {
        return mDeviceTag;
    }

    protected void updateMacAddress() {
        mMacAddress = ByteUtil.bytesToHex(mMac);
    }

    protected void updateDeviceTag() {
        mDeviceTag = CoreDeviceHelper.generateDeviceTag(mMacAddress, mProductId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, which also compares only the tag.
        return getDeviceTag().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(CommonUtil.isClassEquals(getClass(),obj)){
            MacPidHelper other = (MacPidHelper)obj;
            return StringUtil.equals(getDeviceTag(),other.getDeviceTag());
        }
        return false;
    }
}
