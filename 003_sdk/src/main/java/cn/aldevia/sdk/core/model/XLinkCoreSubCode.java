/*
 * Mutable holder for a subcode: its raw bytes, an expiry value, a MAC address and a product id,
 * each set and read through plain accessors. toString renders them as JSON through JsonBuilder,
 * and putBytesToHex writes the subcode bytes as hex.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.common.JsonBuilder;

public class XLinkCoreSubCode {
    private byte[] subCode;
    private int expiredTime;
    private String macAddress;
    private String productId;

    public byte[] getSubCode() {
        return subCode;
    }

    public void setSubCode(byte[] subCode) {
        this.subCode = subCode;
    }

    public int getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(int expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    @Override
    public String toString() {
        // Fields never set reach JsonBuilder as null, or as 0 for expiredTime; how null is
        // rendered is left to JsonBuilder.
        return  new JsonBuilder()
                .putBytesToHex("subCode", subCode)
                .put("expiredTime", expiredTime)
                .put("macAddress", macAddress)
                .put("productId", productId)
                .toString();
    }
}
