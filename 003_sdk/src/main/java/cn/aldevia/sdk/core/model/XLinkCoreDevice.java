/*
 * Models one device for the SDK: identity (MAC, product id, tag) lives in a MacPidHelper, while
 * connection capabilities and cloud attributes are plain fields. toJson writes the cloud
 * attributes and identity together with the pairing session id and key, which are fetched from
 * CoreDeviceHelper by MAC at call time. updateFromJson reverses that: it parses into a scratch
 * device, registers the pairing with the XLinkCoreDeviceManager singleton and only then copies the
 * values onto this object. Equality and hashing rest only on the device tag, and the local address
 * and port are looked up from the manager by tag on each call.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.JsonBuilder;
import cn.aldevia.sdk.common.StringUtil;
import org.json.JSONException;
import org.json.JSONObject;
import cn.aldevia.sdk.core.java.inner.CoreDeviceHelper;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class XLinkCoreDevice implements XLinkDeviceReader, Serializable {
    /**
     * Keys shared by putJson and updateFromJson, so both sides must use the same name: a missing
     * key reads as null, which leaves a string field null but makes the numeric and boolean parses
     * fail.
     */
    private static final String JSON_FIELD_SUBSCRIBE_DATE = "subscribe_date";
    private static final String JSON_FIELD_IS_ACTIVE = "is_active";
    private static final String JSON_FIELD_ROLE = "role";
    private static final String JSON_FIELD_LAST_LOGIN = "last_login";
    private static final String JSON_FIELD_FIRMWARE_MOD = "firmware_mod";
    private static final String JSON_FIELD_ACTIVE_CODE = "active_code";
    private static final String JSON_FIELD_ACTIVE_DATE = "active_date";
    private static final String JSON_FIELD_MCU_VERSION = "mcu_version";
    private static final String JSON_FIELD_FIRMWARE_VERSION = "firmware_version";
    private static final String JSON_FIELD_SOURCE = "source";
    private static final String JSON_FIELD_MAC = "mac";
    private static final String JSON_FIELD_MCU_MOD = "mcu_mod";
    private static final String JSON_FIELD_PRODUCT_ID = "product_id";
    private static final String JSON_FIELD_NAME = "name";
    private static final String JSON_FIELD_AUTHORIZE_CODE ="authorize_code";
    private static final String JSON_FIELD_ID ="id";
    private static final String JSON_FIELD_AUTHORITY ="authority";
    private static final String JSON_FIELD_SOFT_INIT_DATE ="soft_init_date";
    private static final String JSON_FIELD_SN ="sn";
    private static final String JSON_FIELD_PAIRING_ID ="pairing_id";
    private static final String JSON_FIELD_PAIRING_KEY ="pairing_key";

    private static final String JSON_FIELD_SUPPORT_SUBSCRIPTION_FLAG ="supported_subscription_flag";

    /**
     * Final, so the identity object is never replaced; MAC and product id change only through its
     * setters, which keep the tag in step.
     */
    protected final MacPidHelper mMacPidHelper = new MacPidHelper();

    /**
     * From here to mSupportedSubscriptionFlag are capability fields set by mergeWithCoreDevice or
     * setters. Of these, putJson writes only mSupportedSubscriptionFlag, and toString adds
     * mWifiVersion, mMaxKeyExchangeParamLength and mSuppertedEncryptType.
     */
    protected int mWifiVersion;

    protected byte mProtocolVersion;

    protected int mDeviceType;

    protected boolean mBound;

    private short mMaxKeyExchangeParamLength;

    private byte mSuppertedEncryptType;

    private int mDHType;

    private byte mSupportedSubscriptionFlag;

    /**
     * Transient, so Java serialization skips it; without that, writing a device would fail,
     * because PairingSession is not Serializable. A deserialized device gets null here, since
     * field initializers do not run then, so isReadyForLocalConnection returns false until
     * setPairingSession is called.
     */
    protected transient PairingSession mPairingSession = new PairingSession();

    /**
     * From mDeviceId to mSoftInitDate are the cloud attributes carried through the JSON form and
     * applied by copy.
     */
    protected int mDeviceId;

    protected String mDeviceName;

    protected boolean mIsActive;

    protected String mActiveDate;

    protected String mLastLogin;

    protected String mActiveCode;

    protected String mAuthorizeCode;

    protected String mMcuMod;

    protected String mMcuVersion;

    protected String mFirmwareMod;

    protected String mFirmwareVersion;

    protected int mRole;

    protected String mAuthority;

    protected String mSN;

    protected int mSubscriptionSource;

    protected String mSubscribedDate;

    protected String mSoftInitDate;

    public XLinkCoreDevice() {

    }

    /**
     * Throws instead of returning a device with default fields when updateFromJson rejects the
     * string.
     */
    public XLinkCoreDevice(@NotNull String jsonString) throws IllegalArgumentException {
        this();
        if (!updateFromJson(jsonString)) {
            throw new IllegalArgumentException("can't convert error json string to a device");
        }
    }

    protected void putJson(@NotNull JsonBuilder jsonBuilder){
        // The pairing id and key are not fields of this object; they are read from
        // CoreDeviceHelper by the current MAC address each time, so the JSON reflects whatever
        // pairing is registered for that MAC.
        int sessionId = ByteUtil.unshortToInt(CoreDeviceHelper.getPairingSessionId(getMacAddress()));
        byte[] sessionKey = CoreDeviceHelper.getPairingSessionKey(getMacAddress());
        // Role, source, id, pairing id and the subscription flag go out as decimal strings, not
        // JSON numbers, because updateFromJson casts each value to String before parsing and a
        // number would throw ClassCastException. For example, a flag byte 0x90 is written as
        // "-112", and Byte.valueOf reads it back as the same byte.
        jsonBuilder
                .put(JSON_FIELD_SUBSCRIBE_DATE, StringUtil.wrapEmptyString(mSubscribedDate))
                .put(JSON_FIELD_IS_ACTIVE, mIsActive)
                .put(JSON_FIELD_ROLE, String.valueOf(mRole))
                .put(JSON_FIELD_LAST_LOGIN, StringUtil.wrapEmptyString(mLastLogin))
                .put(JSON_FIELD_FIRMWARE_MOD, StringUtil.wrapEmptyString(mFirmwareMod))
                .put(JSON_FIELD_ACTIVE_CODE, StringUtil.wrapEmptyString(mActiveCode))
                .put(JSON_FIELD_ACTIVE_DATE, StringUtil.wrapEmptyString(mActiveDate))
                .put(JSON_FIELD_MCU_VERSION, StringUtil.wrapEmptyString(mMcuVersion))
                .put(JSON_FIELD_FIRMWARE_VERSION, StringUtil.wrapEmptyString(mFirmwareVersion))
                .put(JSON_FIELD_SOURCE, String.valueOf(mSubscriptionSource))
                .put(JSON_FIELD_MAC, mMacPidHelper.getMacAddress())
                .put(JSON_FIELD_MCU_MOD, StringUtil.wrapEmptyString(mMcuMod))
                .put(JSON_FIELD_PRODUCT_ID, mMacPidHelper.getProductId())
                .put(JSON_FIELD_NAME, StringUtil.wrapEmptyString(mDeviceName))
                .put(JSON_FIELD_AUTHORIZE_CODE, StringUtil.wrapEmptyString(mAuthorizeCode))
                .put(JSON_FIELD_ID, String.valueOf(mDeviceId))
                .put(JSON_FIELD_AUTHORITY, StringUtil.wrapEmptyString(mAuthority))
                .put(JSON_FIELD_SOFT_INIT_DATE, StringUtil.wrapEmptyString(mSoftInitDate))
                .put(JSON_FIELD_SN, StringUtil.wrapEmptyString(mSN))
                .put(JSON_FIELD_PAIRING_ID, String.valueOf(sessionId))
                .put(JSON_FIELD_PAIRING_KEY, ByteUtil.bytesToHex(sessionKey))
                .put(JSON_FIELD_SUPPORT_SUBSCRIPTION_FLAG,String.valueOf(mSupportedSubscriptionFlag));
    }

    @Override
    public boolean equals(Object object) {
        // Only the MacPidHelper is compared, that is the device tag; capability and cloud fields
        // are ignored, matching hashCode.
        if (CommonUtil.isClassEquals(getClass(), object)) {
            XLinkCoreDevice device = (XLinkCoreDevice) object;
            return mMacPidHelper.equals(device.mMacPidHelper);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mMacPidHelper.hashCode();
    }

    @Override
    public String toString() {
        // Same JSON as toJson plus three capability fields that toJson leaves out.
        JsonBuilder jsonBuilder = new JsonBuilder();
        putJson(jsonBuilder);
        jsonBuilder
                .put("wifiVersion", mWifiVersion)
                .put("maxKeyExchangeParamLength", mMaxKeyExchangeParamLength)
                .put("supportedEncryptType", mSuppertedEncryptType);
        return jsonBuilder.toString();
    }

    @NotNull
    public String toJson() {
        // This is the form the String constructor and updateFromJson accept.
        JsonBuilder jsonBuilder = new JsonBuilder();
        putJson(jsonBuilder);
        return jsonBuilder.toString();
    }

    /**
     * 从json中更新字段
     */
    public boolean updateFromJson(@NotNull String jsonString) {
        try {
            // Everything is parsed into a scratch device and copied only at the end, so a failure
            // part-way returns false and leaves this object untouched. JSONObject.toMap yields
            // Boolean for is_active and String for the string-encoded fields. A missing is_active,
            // or a missing or non-numeric role, source, id, flag or pairing id, throws one of the
            // caught exceptions.
            Map<String, Object> map = new JSONObject(jsonString).toMap();
            XLinkCoreDevice device = new XLinkCoreDevice();
            device.mSubscribedDate = (String)map.get(JSON_FIELD_SUBSCRIBE_DATE);
            device.mIsActive = (Boolean)map.get(JSON_FIELD_IS_ACTIVE);
            device.mRole = Integer.valueOf((String)map.get(JSON_FIELD_ROLE));
            device.mLastLogin = (String)map.get(JSON_FIELD_LAST_LOGIN);
            device.mFirmwareMod = (String)map.get(JSON_FIELD_FIRMWARE_MOD);
            device.mActiveCode = (String)map.get(JSON_FIELD_ACTIVE_CODE);
            device.mActiveDate = (String)map.get(JSON_FIELD_ACTIVE_DATE);
            device.mMcuVersion = (String)map.get(JSON_FIELD_MCU_VERSION);
            device.mFirmwareVersion = (String)map.get(JSON_FIELD_FIRMWARE_VERSION);
            device.mSubscriptionSource = Integer.valueOf((String)map.get(JSON_FIELD_SOURCE));
            device.mMcuMod = (String)map.get(JSON_FIELD_MCU_MOD);
            device.mDeviceName = (String)map.get(JSON_FIELD_NAME);
            device.mAuthorizeCode = (String)map.get(JSON_FIELD_AUTHORIZE_CODE);
            device.mDeviceId = Integer.valueOf((String)map.get(JSON_FIELD_ID));
            device.mAuthority = (String)map.get(JSON_FIELD_AUTHORITY);
            device.mSoftInitDate = (String)map.get(JSON_FIELD_SOFT_INIT_DATE);
            device.mSN = (String)map.get(JSON_FIELD_SN);
            device.mSupportedSubscriptionFlag = Byte.valueOf((String)map.get(JSON_FIELD_SUPPORT_SUBSCRIPTION_FLAG));

            // The MAC must be set before createPairing, which is keyed by the scratch device's hex
            // MAC address.
            device.setMacAddress((String)map.get(JSON_FIELD_MAC));
            device.setProductId((String)map.get(JSON_FIELD_PRODUCT_ID));

            // The pairing id arrives as int text and is narrowed back to a short with
            // ByteUtil.intSubLastShort.
            short sessionId = ByteUtil.intSubLastShort(Integer.parseInt((String)map.get(JSON_FIELD_PAIRING_ID)));
            byte[] sessionKey = ByteUtil.hexToBytes((String)map.get(JSON_FIELD_PAIRING_KEY));
            // This registers the pairing in the shared manager, a side effect outside this object;
            // it runs only after every field above has parsed.
            XLinkCoreDeviceManager.getInstance().createPairing(device.getMacAddress(), sessionId, sessionKey);

            copy(device);
            return true;
        } catch (NumberFormatException
                | JSONException
                | ClassCastException
                | NullPointerException e) {
            return false;
        }
    }

    public void mergeWithCoreDevice(XLinkCoreDevice device) {
        // Merging with itself or with null is a no-op.
        if (device == this || device == null) {
            return;
        }
        // The MAC is taken as is and the product id only when non-empty, since the helper skips
        // empty input. Each capability field is overwritten even if the source holds its default,
        // while cloud attributes other than the id are kept.
        mMacPidHelper.setMac(device.mMacPidHelper.getMac());
        mMacPidHelper.setProductId(device.mMacPidHelper.getProductId());
        setDeviceType(device.getDeviceType());
        setBound(device.isBound());
        setProtocolVersion(device.getProtocolVersion());
        setMaxKeyExchangeParamLength(device.getMaxKeyExchangeParamLength());
        setSuppertedEncryptType(device.getSuppertedEncryptType());
        setSupportedSubscriptionFlag(device.getSupportedSubscriptionFlag());
        setDHType(device.getDHType());
        // Id 0 counts as unknown, so merging a device without an id never clears this device's id.
        if (device.getDeviceId() != 0) {
            setDeviceId(device.getDeviceId());
        }
    }

    @NotNull
    @Override
    public String getMacAddress() {
        return mMacPidHelper.getMacAddress();
    }

    @NotNull
    @Override
    public String getProductId() {
        return mMacPidHelper.getProductId();
    }

    @Override
    @NotNull
    public String getDeviceTag() {
        return mMacPidHelper.getDeviceTag();
    }

    /**
     * Identity setters and getters delegate to the helper, so the tag always stays derived from
     * MAC and product id.
     */
    public void setMac(byte[] mac) {
        mMacPidHelper.setMac(mac);
    }

    public void setMacAddress(String macAddress) {
        mMacPidHelper.setMacAddress(macAddress);
    }

    public void setProductId(String productId) {
        mMacPidHelper.setProductId(productId);
    }

    public byte[] getMac() {
        return mMacPidHelper.getMac();
    }

    public int getWifiVersion() {
        return mWifiVersion;
    }

    public void setWifiVersion(int mWifiVersion) {
        this.mWifiVersion = mWifiVersion;
    }

    public byte getProtocolVersion() {
        return mProtocolVersion;
    }

    public void setProtocolVersion(byte mProtocolVersion) {
        this.mProtocolVersion = mProtocolVersion;
    }

    @Deprecated
    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(int mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

    public boolean isBound() {
        return mBound;
    }

    public void setBound(boolean mBound) {
        this.mBound = mBound;
    }

    public short getMaxKeyExchangeParamLength() {
        return mMaxKeyExchangeParamLength;
    }

    public void setMaxKeyExchangeParamLength(short mMaxKeyExchangeParamLength) {
        this.mMaxKeyExchangeParamLength = mMaxKeyExchangeParamLength;
    }

    public byte getSuppertedEncryptType() {
        return mSuppertedEncryptType;
    }

    public void setSuppertedEncryptType(byte mSuppertedEncryptType) {
        this.mSuppertedEncryptType = mSuppertedEncryptType;
    }

    public byte getSupportedSubscriptionFlag() {
        return mSupportedSubscriptionFlag;
    }

    public void setSupportedSubscriptionFlag(byte supportedSubscriptionWay) {
        mSupportedSubscriptionFlag = supportedSubscriptionWay;
    }

    public int getDHType() {
        return mDHType;
    }

    public void setDHType(int mDHType) {
        this.mDHType = mDHType;
    }

    @Override
    public int getDeviceId() {
        return mDeviceId;
    }

    @Override
    public String getDeviceName() {
        return mDeviceName;
    }

    @Override
    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public String getActiveDate() {
        return mActiveDate;
    }

    @Override
    public String getLastLogin() {
        return mLastLogin;
    }

    @Override
    public String getActiveCode() {
        return mActiveCode;
    }

    @Override
    public String getAuthorizeCode() {
        return mAuthorizeCode;
    }

    @Override
    public String getMcuMod() {
        return mMcuMod;
    }

    @Override
    public String getMcuVersion() {
        return mMcuVersion;
    }

    @Override
    public String getFirmwareMod() {
        return mFirmwareMod;
    }

    @Override
    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    @Override
    public int getRole() {
        return mRole;
    }

    @Override
    public String getAuthority() {
        return mAuthority;
    }

    @Override
    public String getSN() {
        return mSN;
    }

    @Override
    public int getSubscriptionSource() {
        return mSubscriptionSource;
    }

    @Override
    public String getSubscribedDate() {
        return mSubscribedDate;
    }

    @Override
    public String getSoftInitDate() {
        return mSoftInitDate;
    }

    public void setDeviceId(int deviceId) {
        mDeviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
    }

    public void setActiveDate(String activeDate) {
        mActiveDate = activeDate;
    }

    public void setLastLogin(String lastLogin) {
        mLastLogin = lastLogin;
    }

    public void setActiveCode(String activeCode) {
        mActiveCode = activeCode;
    }

    public void setAuthorizeCode(String authorizeCode) {
        mAuthorizeCode = authorizeCode;
    }

    public void setMcuMod(String mcuMod) {
        mMcuMod = mcuMod;
    }

    public void setMcuVersion(String mcuVersion) {
        mMcuVersion = mcuVersion;
    }

    public void setFirmwareMod(String firmwareMod) {
        mFirmwareMod = firmwareMod;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        mFirmwareVersion = firmwareVersion;
    }

    public void setRole(int role) {
        mRole = role;
    }

    public void setAuthority(String authority) {
        mAuthority = authority;
    }

    public void setSN(String SN) {
        mSN = SN;
    }

    public void setSubscriptionSource(int subscriptionSource) {
        mSubscriptionSource = subscriptionSource;
    }

    public void setSubscribedDate(String subscribedDate) {
        mSubscribedDate = subscribedDate;
    }

    /**
     * The address ("ip:port") of the device's connected local client, or null.
     */
    public String getClientInfo() {
        // Looked up from the manager by tag on every call, so getDeviceIp and getDevicePort each
        // do their own lookup and can see different values if the client changes in between.
        return XLinkCoreDeviceManager.getInstance().getClientAddrByTag(getDeviceTag());
    }

    public String getDeviceIp() {
        String clientInfo = getClientInfo();
        // Cuts at the last colon, so "host:8080" gives "host"; the value must contain a colon,
        // otherwise substring throws StringIndexOutOfBoundsException.
        return clientInfo == null ? null : clientInfo.substring(0, clientInfo.lastIndexOf(':'));
    }

    public int getDevicePort() {
        String clientInfo = getClientInfo();
        // No client gives 0 rather than an exception. Otherwise the text after the last colon is
        // parsed, so "host:8080" gives 8080, and non-numeric text throws NumberFormatException.
        return clientInfo == null ? 0 : Integer.parseInt(clientInfo.substring(clientInfo.lastIndexOf(':') + 1));
    }

    public PairingSession getPairingSession() {
        return mPairingSession;
    }

    public void setPairingSession(PairingSession pairingSession) {
        this.mPairingSession = pairingSession;
    }

    /**
     * 具有配对签名时才能连接局域网
     */
    public boolean isReadyForLocalConnection() {
        // The pairing id plays no part; a session whose signature was never set counts as not
        // ready.
        return getPairingSession() != null && !ByteUtil.isEmpty(getPairingSession().getPairingSignature());
    }

    /**
     * Plain mutable holder; setPairingSignature stores the array it is given, not a copy.
     */
    public static class PairingSession {

        /**
         * 配对时分配的配对 ID
         */
        private short mPairingId;
        /**
         * 配对签名，未配对时为空
         */
        private byte[] mPairingSignature;

        public short getPairingId() {
            return mPairingId;
        }

        public void setPairingId(short pairingId) {
            this.mPairingId = pairingId;
        }

        public byte[] getPairingSignature() {
            return mPairingSignature;
        }

        public void setPairingSignature(byte[] pairingSignature) {
            this.mPairingSignature = pairingSignature;
        }

        @Override
        public String toString() {
            return "PairingSession{" +
                    "mPairingId=" + mPairingId +
                    ", mPairingSignature=" + ByteUtil.bytesToHex(mPairingSignature) +
                    '}';
        }
    }

    public void setSoftIniDate(String softIniDate) {
        mSoftInitDate = softIniDate;
    }

    /**
     * Private commit step used only by updateFromJson: copies every cloud attribute and the
     * identity, but not capability fields, bound state or the pairing session.
     */
    private void copy(@NotNull XLinkCoreDevice device) {
        setSubscribedDate(device.getSubscribedDate());
        setIsActive(device.isActive());
        setRole(device.getRole());
        setLastLogin(device.getLastLogin());
        setFirmwareMod(device.getFirmwareMod());
        setActiveCode(device.getActiveCode());
        setActiveDate(device.getActiveDate());
        setMcuVersion(device.getMcuVersion());
        setFirmwareVersion(device.getFirmwareVersion());
        setSubscriptionSource(device.getSubscriptionSource());
        setMcuMod(device.getMcuMod());
        setDeviceName(device.getDeviceName());
        setAuthorizeCode(device.getAuthorizeCode());
        setDeviceId(device.getDeviceId());
        setAuthority(device.getAuthority());
        setSoftIniDate(device.getSoftInitDate());
        setSN(device.getSN());
        setSupportedSubscriptionFlag(device.getSupportedSubscriptionFlag());
        // Identity is set last and through the hex string, so the tag is rebuilt from the final
        // values; an empty MAC or product id in the source keeps this object's current value.
        setMacAddress(device.getMacAddress());
        setProductId(device.getProductId());
    }
}
