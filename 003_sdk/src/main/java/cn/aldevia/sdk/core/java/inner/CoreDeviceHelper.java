/*
 * Static lookups by client key into XLinkCoreDeviceManager for pairing, handshake and session
 * state. They return false, 0, null or ByteUtil.EMPTY_BYTES when nothing is stored, and some also
 * do so when the stored entry is not valid. The class also decodes a device-info MultiFramePacket
 * into an XLinkCoreDevice. It converts a MAC and product id to and from a bracketed tag such as
 * [mac:pid].
 */
package cn.aldevia.sdk.core.java.inner;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.model.local.MultiFramePacket;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CoreDeviceHelper {
    public static boolean isPairingSessionValid(String clientKey) {
        PairingReadable pairingSession = XLinkCoreDeviceManager.getInstance().findPairing(clientKey);
        return pairingSession != null && pairingSession.isPairingSessionValid();
    }

    public static boolean isHandshakeSessionValid(String clientKey) {
        PairingReadable pairingSession = XLinkCoreDeviceManager.getInstance().findPairing(clientKey);
        return pairingSession != null && pairingSession.isHandshakeSessionValid();
    }

    public static short getPairingSessionId(String clientKey) {
        PairingReadable pairingSession = XLinkCoreDeviceManager.getInstance().findPairing(clientKey);
        // The pairing id here, and the signature below, are returned whenever an entry exists,
        // without checking isPairingSessionValid.
        return pairingSession != null ? pairingSession.getPairingId() : 0;
    }

    @NotNull
    public static byte[] getPairingSessionKey(String clientKey) {
        PairingReadable pairingSession = XLinkCoreDeviceManager.getInstance().findPairing(clientKey);
        return pairingSession != null ? pairingSession.getPairingSignature() : ByteUtil.EMPTY_BYTES;
    }

    @Nullable
    public static String getHandshakeSessionId(String clientKey) {
        PairingReadable pairingSession = XLinkCoreDeviceManager.getInstance().findPairing(clientKey);
        // The handshake getters return null or EMPTY_BYTES unless isHandshakeSessionValid holds.
        if (pairingSession == null || !pairingSession.isHandshakeSessionValid()) return null;
        return pairingSession.getHandshakeSession().getSessionId();
    }

    @NotNull
    public static byte[] getHandshakeSessionKey(String clientKey) {
        PairingReadable pairingSession = XLinkCoreDeviceManager.getInstance().findPairing(clientKey);
        if (pairingSession == null || !pairingSession.isHandshakeSessionValid()) return ByteUtil.EMPTY_BYTES;
        return pairingSession.getHandshakeSession().getSessionSecretKey();
    }

    public static boolean isSessionValid(String clientKey) {
        SessionReadable sessionInfo = XLinkCoreDeviceManager.getInstance().getSession(clientKey);
        return sessionInfo != null && sessionInfo.isSessionValid();
    }

    @Nullable
    public static String getSessionId(String clientKey) {
        SessionReadable sessionInfo = XLinkCoreDeviceManager.getInstance().getSession(clientKey);
        // This gate is isSessionIdValid rather than isSessionValid.
        if (sessionInfo == null || !sessionInfo.isSessionIdValid()) return null;
        return sessionInfo.getSessionId();
    }

    @NotNull
    public static byte[] getSessionKey(String clientKey) {
        SessionReadable sessionInfo = XLinkCoreDeviceManager.getInstance().getSession(clientKey);
        // The key is returned whenever a session exists, with no validity check.
        return sessionInfo != null ? sessionInfo.getSessionSecretKey() : ByteUtil.EMPTY_BYTES;
    }

    /**
     * Fields are read by fixed position. Nonzero flags means bound, and payload is the MAC. extra
     * is the product id, defaulting to empty. option is the protocol version. Frame one's first
     * byte is the DH type, frame two is a short giving the maximum key-exchange parameter length,
     * and frame three's first byte is the encryption type. Frames one to three must be present and
     * non-empty; frame four is optional.
     */
    @NotNull
    public static XLinkCoreDevice parseDeviceInfo(@NotNull MultiFramePacket packet) {
        XLinkCoreDevice xLinkCoreDevice = new XLinkCoreDevice();
        xLinkCoreDevice.setBound(packet.flags != 0);
        xLinkCoreDevice.setMac(packet.payload);
        xLinkCoreDevice.setProductId(StringUtil.getStringEmptyDefault(packet.extra));
        xLinkCoreDevice.setProtocolVersion(packet.option);
        xLinkCoreDevice.setMaxKeyExchangeParamLength(ByteUtil.byteToShort(packet.frameTwo.packetValue));
        xLinkCoreDevice.setSuppertedEncryptType(packet.frameThree.packetValue[0]);
        xLinkCoreDevice.setDHType(packet.frameOne.packetValue[0]);
        if (packet.frameFour != null) {
            xLinkCoreDevice.setSupportedSubscriptionFlag(packet.frameFour.packetValue[0]);
        }
        return xLinkCoreDevice;
    }

    public static void printPairingSession(@NotNull String logTag, String clientKey) {
        PairingReadable pairingSession = XLinkCoreDeviceManager.getInstance().findPairing(clientKey);
        XLog.d(logTag, "device " + clientKey + ",pairing session:" + pairingSession);
    }

    /**
     * This one shared array is returned for rejected tags, so callers must not write into it.
     */
    private static final String[] EMPTY_PARTS = new String[]{"", ""};

    @NotNull
    public static String[] separateMacAndPidFromDeviceTag(String devTag) {
        // Tags of three characters or fewer, such as "[:]", cannot hold both parts.
        if (StringUtil.isEmpty(devTag) || devTag.length() <= 3) {
            return EMPTY_PARTS;
        }
        if (devTag.charAt(0) != '[' || devTag.charAt(devTag.length()-1) != ']') {
            return EMPTY_PARTS;
        }
        char[] ca = devTag.toCharArray();
        String mac = "";
        String pid = "";
        for (int i = 1; i < ca.length - 1; i++) {
            // The first colon counts only if the MAC part is non-empty and at least two characters
            // follow before the closing bracket. "[AB:12]" gives AB and 12, and "[AA:BB:CC]" gives
            // AA and BB:CC. "[AB:1]" finds no split.
            if (ca[i] == ':' && i != 1 && i + 2 < ca.length - 1) {
                mac = new String(ca,1,i - 1);
                pid = new String(ca,i+1,ca.length - 2 - i);
                break;
            }
        }
        // When no colon qualifies, this returns a fresh array with two empty strings.
        return new String[]{mac,pid};
    }

    @NotNull
    public static String generateDeviceTag(String mac, String pid) {
        // An empty mac or pid yields an empty tag.
        if (StringUtil.isEmpty(mac) || StringUtil.isEmpty(pid)) {
            return "";
        }
        return new StringBuilder()
                .append('[')
                .append(mac)
                .append(':')
                .append(pid)
                .append(']')
                .toString();
    }
}
