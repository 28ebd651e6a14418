/*
 * Models one device as the client sees it: scan and version data, copied in by
 * mergeWithCoreDevice, plus the key-exchange state used to pair with the device and to open a
 * local-network session with it. A key-exchange implementation is chosen lazily from mDHType. It
 * backs both prepareForPairingHandshake and prepareForLocalConnection, and each of these generates
 * fresh parameters and a key pair and stores them in a new inner session object. The inner
 * LocalSession and PairingHandshakeSession derive a shared key on demand once the device's public
 * key has been set on them. Equality and hashing use the MAC bytes alone.
 */
package cn.aldevia.sdk.core.model;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.crypto.DhKeyExchange;
import cn.aldevia.sdk.core.java.crypto.DhKeyPair;
import cn.aldevia.sdk.core.java.crypto.DhParams;
import cn.aldevia.sdk.core.java.crypto.KeyExchange;
import cn.aldevia.sdk.core.java.crypto.SimpleKeyExchange;
import cn.aldevia.sdk.core.java.mqtt.SessionManager;

import java.io.Serializable;
import java.util.Arrays;

/**
 * 设备对象
 */
public class XLinkCoreDevice implements Serializable {

    /**
     * Not part of equals or hashCode, which compare only mMac.
     */
    protected int mDeviceId;

    /**
     * 设备的 mac 地址
     */
    protected byte[] mMac;

    /**
     * 设备所属产品的 id
     */
    protected String mProductId;

    /**
     * 设备名称
     */
    protected String mDeviceName;

    /**
     * 设备 mcu 版本
     */
    protected int mMcuVersion;

    /**
     * 设备 wifi 模组版本
     */
    protected int mWifiVersion;

    /**
     * 协议版本
     */
    protected int mProtocolVersion;

    /**
     * 设备类型
     */
    protected int mDeviceType;

    /**
     * 设备是否已经绑定
     */
    protected boolean mBound;

    /**
     * 配对 "session"
     */
    protected PairingSession mPairingSession = new PairingSession();

    /**
     * 局域网连接信息
     */
    protected transient LocalSession mLocalSession = new LocalSession(null, null, null);

    /**
     * 配对握手信息
     */
    private transient PairingHandshakeSession mPairingHandshakeSession = new PairingHandshakeSession(null, null, null);

    /**
     * 设备支持的最大 dh 交换参数长度
     */
    private short mMaxKeyExchangeParamLength;

    /**
     * 设备支持的加密类型（按位保存）
     */
    private byte mSuppertedEncryptType;

    /**
     * dh 交换算法接口
     */
    private transient KeyExchange mDHInterface;

    /**
     * 设备支持的 dh 交换类型
     */
    private int mDHType;

    /**
     * 客户端标识
     */
    protected String mMqttClientId;

    /**
     * 设备 ip 地址
     */
    protected transient String mDeviceIp;

    /**
     * 设备端口
     */
    protected transient int mDevicePort;

    public int getDeviceId() {
        return mDeviceId;
    }

    public void setDeviceId(int id) {
        this.mDeviceId = id;
    }

    public byte[] getMac() {
        return mMac;
    }

    public void setMac(byte[] mac) {
        this.mMac = mac;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        this.mProductId = productId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.mDeviceName = deviceName;
    }

    public int getMcuVersion() {
        return mMcuVersion;
    }

    public void setMcuVersion(int mcuVersion) {
        this.mMcuVersion = mcuVersion;
    }

    public int getWifiVersion() {
        return mWifiVersion;
    }

    public void setWifiVersion(int wifiVersion) {
        this.mWifiVersion = wifiVersion;
    }

    public int getProtocolVersion() {
        return mProtocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.mProtocolVersion = protocolVersion;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(int deviceType) {
        this.mDeviceType = deviceType;
    }

    public String getDeviceIp() {
        return mDeviceIp;
    }

    /**
     * Changing the IP clears the cached client id, so the next getClientInfo call rebuilds it from
     * the new IP and port. Being transient, mDeviceIp is null after deserialization.
     */
    public void setDeviceIp(String deviceIp) {
        this.mDeviceIp = deviceIp;
        //reset local mqtt client id
        this.mMqttClientId = null;
    }

    public int getDevicePort() {
        return mDevicePort;
    }

    /**
     * Clears the cached id in the same way as setDeviceIp, so the id never keeps an old port.
     */
    public void setDevicePort(int devicePort) {
        this.mDevicePort = devicePort;
        //reset local mqtt client id
        this.mMqttClientId = null;
    }

    public boolean isBound() {
        return mBound;
    }

    public void setBound(boolean bound) {
        this.mBound = bound;
    }

    /**
     * 生成mqtt client id
     *
     * @return mqtt client id
     */
    public String getClientInfo() {
        // The id is built once and cached until setDeviceIp or setDevicePort clears it. With no IP
        // set and port 0 the result is "[null:0]", because String.format prints a null String as
        // "null".
        if (mMqttClientId == null) {
            mMqttClientId = String.format("[%1$s:%2$d]", mDeviceIp, mDevicePort);
        }
        return mMqttClientId;
    }

    /**
     * 此函数目前不会真正更新clientId，而只会调用get有实际作用
     * 建议调用setDeviceIp或setDevicePort刷新clientId
     */
    @Deprecated
    public void setMqttClientId(String clientId) {
    }

    /**
     * 获取当前的mqtt client id
     * 必须先调用过getClientInfo才能获得正常结果
     */
    @Deprecated
    public String getMqttClientId() {
        // Also returns null after any setDeviceIp or setDevicePort call until getClientInfo runs
        // again.
        return mMqttClientId;
    }

    public PairingSession getPairingSession() {
        return mPairingSession;
    }

    public void setPairingSession(PairingSession pairingSession) {
        this.mPairingSession = pairingSession;
    }

    /**
     * 获取本地连接密钥
     */
    public byte[] getSessionKey() {
        // mLocalSession is transient and field initializers do not run on deserialization, so it
        // can be null here; this then returns null instead of throwing. Otherwise the key is
        // computed lazily by LocalSession.getSessionKey.
        return mLocalSession != null ? mLocalSession.getSessionKey() : null;
    }

    /**
     * 获取局域网连接信息
     */
    public LocalSession getLocalSession() {
        return mLocalSession;
    }

    public void setLocalSession(LocalSession localSession) {
        this.mLocalSession = localSession;
    }

    /**
     * 获取配对信息
     */
    public PairingHandshakeSession getPairingHandshakeSession() {
        // Transient like mLocalSession, so this is null after deserialization until
        // prepareForPairingHandshake or the setter replaces it.
        return mPairingHandshakeSession;
    }

    /**
     * 更新配对信息
     */
    public void setPairingHandshakeSession(PairingHandshakeSession pairingHandshakeSession) {
        this.mPairingHandshakeSession = pairingHandshakeSession;
    }

    public short getMaxKeyExchangeParamLength() {
        return mMaxKeyExchangeParamLength;
    }

    public void setMaxKeyExchangeParamLength(short maxKeyExchangeParamLength) {
        this.mMaxKeyExchangeParamLength = maxKeyExchangeParamLength;
    }

    public byte getSuppertedEncryptType() {
        return mSuppertedEncryptType;
    }

    public void setSuppertedEncryptType(byte suppertedEncryptType) {
        this.mSuppertedEncryptType = suppertedEncryptType;
    }

    /**
     * 获取dh算法接口，如果没设置则根据当前参数自动选择算法类型
     */
    public synchronized KeyExchange getDHInterface() {
        // Only a call that finds no interface creates one: type 0 gives SimpleKeyExchange, type 1
        // gives DhKeyExchange, and any other value leaves it null. Once an interface exists, later
        // setDHType calls have no effect on it. Both accessors are synchronized, so two concurrent
        // first calls cannot each install their own instance.
        if (mDHInterface == null) {
            //0: 简单交换算法，1: dh 交换算法
            if (mDHType == 0) {
                setDHInterface(new SimpleKeyExchange());
            } else if (mDHType == 1) {
                setDHInterface(new DhKeyExchange());
            }
        }
        return mDHInterface;
    }

    /**
     * 设置dh算法接口
     */
    public synchronized void setDHInterface(KeyExchange dhInterface) {
        mDHInterface = dhInterface;
    }

    public int getDHType() {
        return mDHType;
    }

    public void setDHType(int dhType) {
        this.mDHType = dhType;
    }

    /**
     * 具有配对签名时才能连接局域网
     */
    public boolean isReadyForLocalConnection() {
        // Only the signature is checked, and a pairing id alone does not count. prepareForPairing
        // installs a session with no signature, so readiness depends on a signature being set
        // again.
        return getPairingSession() != null && !CommonUtil.isEmpty(getPairingSession().getPairingSignature());
    }

    /**
     * 合并配对信息
     *
     * @param device
     */
    public void mergeWithCoreDevice(XLinkCoreDevice device) {
        // Merging a device with itself is skipped. Otherwise each field below is overwritten from
        // device, even with null or 0. Device id, name, MCU and Wi-Fi versions and all three
        // session objects are left untouched.
        if (device == this) {
            return;
        }
        //扫描信息
        setDeviceType(device.getDeviceType());
        setMac(device.getMac());
        setProductId(device.getProductId());

        //版本附带的信息
        setBound(device.isBound());
        setDeviceType(device.getDeviceType());
        setProtocolVersion(device.getProtocolVersion());

        //交换信息
        setMaxKeyExchangeParamLength(device.getMaxKeyExchangeParamLength());
        setSuppertedEncryptType(device.getSuppertedEncryptType());
        // device.getDHInterface() may first create an interface on the other device, and both
        // devices then hold the same instance. Because mDHInterface is now set, the setDHType call
        // that follows only matters if that instance was null.
        setDHInterface(device.getDHInterface());
        setDHType(device.getDHType());

        //局域网信息
        setDeviceIp(device.getDeviceIp());
        setDevicePort(device.getDevicePort());
    }

    /**
     * 准备配对握手
     * 生成交换密钥的参数和 app 端密钥对
     *
     * @return 返回本次的配对握手会话信息
     */
    public PairingHandshakeSession prepareForPairingHandshake() {
        // Each call makes new parameters and a new key pair, bounded by the device's advertised
        // maximum length. Replacing mPairingHandshakeSession drops any device public key and
        // secret that the previous handshake session held.
        DhParams params =
                getDHInterface().generateParams(getMaxKeyExchangeParamLength());

        DhKeyPair keyPair = getDHInterface().generateKeyPair(params);

        // toParam turns the generated parameters into the P and G pair that the secret computation
        // later reads.
        PairingHandshakeSession session = new PairingHandshakeSession(
                keyPair.privateKey.getEncoded(),
                keyPair.publicKey.getEncoded(),
                getDHInterface().toParam(params)
        );
        mPairingHandshakeSession = session;

        return session;
    }

    /**
     * Requires prepareForPairingHandshake to have produced a DHParam with a non-null P and G above
     * zero. G is a signed byte, so only 1 to 127 pass. Each failure is reported as a
     * NullPointerException. On success a fresh PairingSession replaces the old one, discarding any
     * earlier pairing id and signature.
     */
    public PairingSession prepareForPairing() {
        //确认握手信息是否完整
        if (getPairingHandshakeSession().getDHParam() == null
                || getPairingHandshakeSession().getDHParam().getDhParamG() <= 0
                || getPairingHandshakeSession().getDHParam().getDhParamP() == null) {
            throw new NullPointerException("pairing handshake info is null");
        }
        PairingSession session = new PairingSession();
        setPairingSession(session);
        return session;
    }

    /**
     * 准备连接
     *
     * @param opt
     */
    public LocalSession prepareForLocalConnection(XLinkCoreLocalOpenSessionOpt opt) {
        // Both preconditions throw NullPointerException. The interface check also catches an
        // mDHType that is neither 0 nor 1.
        if (opt == null) {
            throw new NullPointerException("openSessionOpt info is null");
        }
        if (getDHInterface() == null) {
            throw new NullPointerException("DHInterface info is null");
        }

        //1.生成交换密钥的参数
        DhParams params =
                getDHInterface().generateParams(getMaxKeyExchangeParamLength());

        //2.生成密钥对
        DhKeyPair keyPair = getDHInterface().generateKeyPair(params);

        //3.保存会话信息
        LocalSession session = new LocalSession(
                keyPair.privateKey.getEncoded(),
                keyPair.publicKey.getEncoded(),
                getDHInterface().toParam(params)
        );
        XLog.d("xlinkCodeDevice", "prepareForConnection,generate new local session");
        // The new session replaces the old one, dropping any earlier device public key and session
        // key. The same object is passed to SessionManager, keyed by the MAC as hex text.
        mLocalSession = session;
        SessionManager.getInstance().putLocalSession(ByteUtil.bytesToHex(getMac()), mLocalSession);

        //4.保存配对构造信息
        if (mPairingSession == null) {
            mPairingSession = new PairingSession();
        }
        mPairingSession.setPairingId(opt.getPairingId());
        mPairingSession.setPairingSignature(opt.getPairingSignature());

        return session;
    }

    /**
     * Installs the empty placeholder: isLocalSessionValid returns false, and getSessionKey returns
     * null because the null mDHParam makes genSessionKey fail and catch the error. The session
     * passed to SessionManager is not touched here.
     */
    public void clearSession() {
        mLocalSession = new LocalSession(null, null, null);
    }

    /**
     * Two devices with the same MAC bytes are equal whatever their other fields hold. Two devices
     * with null MACs are also equal, and a null MAC hashes to 0.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof XLinkCoreDevice)) return false;

        XLinkCoreDevice device = (XLinkCoreDevice) o;

        return Arrays.equals(mMac, device.mMac);

    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mMac);
    }

    /**
     * Leaves out the device id, the port, the sessions and all key material.
     */
    @Override
    public String toString() {
        return "CoreDevice{" +
                "mProductId='" + mProductId + '\'' +
                ", mWifiVersion=" + getWifiVersion() +
                ", mMcuVersion=" + getMcuVersion() +
                ", mProtocolVersion=" + mProtocolVersion +
                ", mDeviceType=" + getDeviceType() +
                ", mName='" + getDeviceName() + '\'' +
                ", mMacAddress='" + ByteUtil.bytesToHex(getMac()) + '\'' +
                ", mDeviceIp='" + mDeviceIp + '\'' +
                '}';
    }

    /**
     * 配对 "session"
     */
    public static class PairingSession implements Serializable {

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
                    ", mPairingId=" + mPairingId +
                    ", mPairingSignature=" + ByteUtil.bytesToHex(mPairingSignature) +
                    '}';
        }
    }

    /**
     * 局域网 session 信息
     */
    public class LocalSession {

        /**
         * 设备端的公钥
         */
        private byte[] mDevSessionPubKey;

        /**
         * app 端的私钥
         */
        private byte[] mAppSessionPriKey;

        /**
         * app 端的公钥
         */
        private byte[] mAppSessionPubKey;

        /**
         * 密钥
         */
        private byte[] mSessionKey;

        /**
         * dh 交换参数
         */
        private DHParam mDHParam;

        /**
         * 会话 id
         */
        private String mSessionId = "";
        /**
         * 网络层协议类型
         */
        public byte mNetworkProtocolType;

        /**
         * Package-private, so only code in this package creates sessions. All-null arguments
         * produce the placeholder used by the field initializer and clearSession.
         */
        LocalSession(byte[] appSessionPriKey, byte[] appSessionPubKey, DHParam params) {
            this.mAppSessionPriKey = appSessionPriKey;
            this.mAppSessionPubKey = appSessionPubKey;
            mDHParam = params;
        }

        //局域网连接必要参数是否完整
        public boolean isLocalSessionValid() {
            // Checks only what the app side generated. A session can be valid while the device key
            // is still missing, and then getSessionKey yields null.
            return mAppSessionPriKey != null && mAppSessionPubKey != null && mDHParam != null;
        }

        public byte[] getAppSessionPubKey() {
            return mAppSessionPubKey;
        }

        public DHParam getDHParam() {
            return mDHParam;
        }

        public byte[] getAppSessionPriKey() {
            return mAppSessionPriKey;
        }

        public byte[] getDevSessionPubKey() {
            return mDevSessionPubKey;
        }

        public void setDevSessionPubKey(byte[] devSessionPubKey) {
            // Compares contents, so passing equal bytes again keeps the cached key. Any change,
            // including to null, clears the key so the next getSessionKey recomputes it.
            if (!Arrays.equals(mDevSessionPubKey, devSessionPubKey)) {
                XLog.i("XlinkCoreDevice", "devSessionPubKey is update and sessionKey need to update too");
                mDevSessionPubKey = devSessionPubKey;
                //若更新了DevSessionPubKey,则更新sessionKey
                mSessionKey = null;
            }
        }

        public byte[] getSessionKey() {
            // A failed computation leaves the key null, so each later call tries again. The log
            // line records whether this attempt produced a key.
            if (mSessionKey == null) {
                genSessionKey();
                XLog.e("XlinkCoreDevice", "device = [" + ByteUtil.bytesToHex(getMac()) + "],"
                        + "sessionKey generated = " + (mSessionKey != null));
            }
            return mSessionKey;
        }

        public byte getNetworkProtocolType() {
            return mNetworkProtocolType;
        }

        public void setNetworkProtocolType(byte networkProtocolType) {
            this.mNetworkProtocolType = networkProtocolType;
        }

        public String getSessionId() {
            return mSessionId;
        }

        public void setSessionId(String sessionId) {
            this.mSessionId = sessionId;
        }

        /**
         * 通过局域网连接信息来生成 sessionKey
         */
        public byte[] genSessionKey() {
            try {
                // Uses the outer device's current interface, so the algorithm is whatever that
                // device holds at call time. G is passed as a one-byte array. Any exception, such
                // as one from a null mDHParam, is caught and yields a null key. A null return from
                // computeSharedSecret is only logged.
                mSessionKey = getDHInterface().computeSharedSecret(
                        mDevSessionPubKey,
                        mAppSessionPriKey,
                        mDHParam.dhParamP,
                        new byte[]{mDHParam.dhParamG});
                if (mSessionKey == null) {
                    //有可能会产生密钥错误
                    XLog.i("XlinkCoreDevice", "weird,happened in [XlinkCoreDevice.LocalSession-genSessionKey] params for generating key should not be null,maybe start open session in a wrong way");
                } else {
                    XLog.i("XlinkCoreDevice", "generate session key success");
                }
            } catch (Exception e) {
                e.printStackTrace();
                mSessionKey = null;
            }
            return mSessionKey;
        }

        @Override
        public String toString() {
            // The private key and session key are printed as a marker when present and as an empty
            // string when absent.
            return "LocalSession{" +
                    "mDevSessionPubKey=" + ByteUtil.bytesToHex(mDevSessionPubKey) +
                    ", mAppSessionPriKey=" + (ByteUtil.isEmpty(mAppSessionPriKey) ? "" : "<hidden>") +
                    ", mAppSessionPubKey=" + ByteUtil.bytesToHex(mAppSessionPubKey) +
                    ", mSessionKey=" + (ByteUtil.isEmpty(mSessionKey) ? "" : "<hidden>") +
                    ", mDHParam=" + mDHParam +
                    '}';
        }
    }

    /**
     * Holds the prime P as bytes and the generator G as one signed byte, which both inner sessions
     * read when computing a shared secret. It has no setters.
     */
    public static class DHParam {

        private byte[] dhParamP;

        private byte dhParamG;

        public DHParam(byte[] dhParamP, byte dhParamG) {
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
                    ", dhParamG=" + dhParamG +
                    '}';
        }
    }

    /**
     * Holds the app's handshake key pair and the parameters from prepareForPairingHandshake, plus
     * the device's public key, which is set later. The shared pairing secret is derived from these
     * on demand.
     */
    public class PairingHandshakeSession {
        /**
         * app 端的交换私钥
         */
        private transient byte[] mAppPairingHandshakePriKey;

        /**
         * app 端的交换公钥
         */
        private transient byte[] mAppPairingHandshakePubKey;

        /**
         * 设备端的交换公钥
         */
        private transient byte[] mDevPairingHandshakePubKey;
        /**
         * 配对认证的密钥
         */
        private byte[] mPairingHandshakeSecretKey;

        /**
         * 交换会话 id
         */
        private String mPairingHandshakeSessionId;


        /**
         * dh 交换参数
         */
        private DHParam mDHParam;

        /**
         * Package-private like the LocalSession constructor. All-null arguments give the
         * placeholder the outer field starts with.
         */
        PairingHandshakeSession(byte[] appParingHandshakePriKey, byte[] appParingHandshakePubKey, DHParam params) {
            mAppPairingHandshakePriKey = appParingHandshakePriKey;
            mAppPairingHandshakePubKey = appParingHandshakePubKey;
            mDHParam = params;
        }

        public String getPairingHandshakeSessionId() {
            return mPairingHandshakeSessionId;
        }

        public void setPairingHandshakeSessionId(String pairingHandshakeSessionId) {
            this.mPairingHandshakeSessionId = pairingHandshakeSessionId;
        }

        public byte[] getPairingHandshakeSecretKey() {
            // The secret is computed on first request and then cached, while a failed computation
            // stays null and is retried on the next call. Setting a new device public key does not
            // clear a cached secret; a new session from prepareForPairingHandshake does.
            if (mPairingHandshakeSecretKey == null) {
                return genPairingHandshakeSignature();
            }
            return mPairingHandshakeSecretKey;
        }

        public byte[] getAppPairingHandshakePriKey() {
            return mAppPairingHandshakePriKey;
        }

        public byte[] getAppPairingHandshakePubKey() {
            return mAppPairingHandshakePubKey;
        }

        public byte[] getDevPairingHandshakePubKey() {
            return mDevPairingHandshakePubKey;
        }

        public void setDevPairingHandshakePubKey(byte[] devPairingHandshakePubKey) {
            this.mDevPairingHandshakePubKey = devPairingHandshakePubKey;
        }

        public DHParam getDHParam() {
            return mDHParam;
        }

        //用双方密钥生成共同密钥
        private byte[] genPairingHandshakeSignature() {
            // Same derivation as LocalSession.genSessionKey, but using the handshake keys.
            // Exceptions are caught and yield null.
            try {
                mPairingHandshakeSecretKey = getDHInterface().computeSharedSecret(
                        mDevPairingHandshakePubKey,
                        mAppPairingHandshakePriKey,
                        mDHParam.dhParamP,
                        new byte[]{mDHParam.dhParamG});
            } catch (Exception e) {
                e.printStackTrace();
                mPairingHandshakeSecretKey = null;
            }
            return mPairingHandshakeSecretKey;
        }


        @Override
        public String toString() {
            return "PairingHandshakeSession{" +
                    ", mAppPairingHandshakePriKey=" + ByteUtil.bytesToHex(mAppPairingHandshakePriKey) +
                    ", mAppPairingHandshakePubKey=" + ByteUtil.bytesToHex(mAppPairingHandshakePubKey) +
                    ", mPairingHandshakeSecretKey=" + ByteUtil.bytesToHex(mPairingHandshakeSecretKey) +
                    ", mDHParam=" + mDHParam +
                    '}';
        }
    }
}
