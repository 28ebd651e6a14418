/*
 * Decodes messages that devices publish on the local broker and hands the parsed data points to a
 * DataListener. onMessage routes each message by topic suffix and pulls the id that sits between
 * "device/" and the next slash. For a sync payload, that id finds the device by session id. The
 * payload is then AES-decrypted with the MD5 of the session key, checked for the local-sync packet
 * type, and unpacked into data point records. A 15-second expiring digest cache records each
 * accepted body, and the public isDuplicate checks that cache so repeats within the window can be
 * filtered.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.CommonUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.crypto.AesHelper;
import cn.aldevia.sdk.core.java.local.packet.BytePacketDecoder;
import cn.aldevia.sdk.core.java.local.packet.FlaggedPacket;
import cn.aldevia.sdk.core.java.local.packet.FlaggedPacketDecoder;
import cn.aldevia.sdk.core.java.mqtt.SessionManager;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreDevice;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.core.util.SessionKeyUtil;
import net.jodah.expiringmap.ExpiringMap;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalDataHandler {

    private static final String TAG = "XLinkCoreLocalDataHandler";

    /**
     * Captures the word characters after the first "device/" up to a slash, e.g.
     * "$xlink/device/ab12/datapoint/sync" yields "ab12"; with nothing between the slashes the
     * group is null.
     */
    private static final Pattern TOPIC_PATTERN = Pattern.compile("device/(\\w+)?/");

    private Map<String, Boolean> digestCache;
    private DataListener listener;

    public interface DataListener {
        boolean isDuplicate(byte[] digest);

        void onDataPoints(String clientId, List<XLinkCoreDataPoint> dataPoints);
    }

    public LocalDataHandler(DataListener listener) {
        // Entries expire 15 seconds after being put, so an identical body counts as a duplicate
        // only within that window.
        digestCache = ExpiringMap.builder().expiration(15L, TimeUnit.SECONDS).build();
        this.listener = listener;
    }

    public void onMessage(String topic, byte[] payload) {
        if (topic.endsWith("/datapoint/sync")) {
            String sessionId = extractSessionId(topic);
            if (StringUtil.isEmpty(sessionId)) {
                XLog.e(TAG, "invalid topic session id: " + topic);
            } else {
                handleSyncFromDevice(sessionId, payload);
            }
        } else if (topic.endsWith("/disconnect")) {
            String clientId = extractSessionId(topic);
            if (StringUtil.isEmpty(clientId)) {
                XLog.e(TAG, "invalid topic client id: " + topic);
            } else {
                handleDisconnectFromDevice(clientId, payload);
            }
        }
    }

    private String extractSessionId(String topic) {
        Matcher matcher = TOPIC_PATTERN.matcher(topic);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }

    private void handleSyncFromDevice(String sessionId, byte[] payload) {
        XLinkCoreDevice device = LocalDeviceManager.getInstance().getDeviceBySessionId(sessionId);
        if (device == null) {
            XLog.d(TAG, "handleLocalSyncFromDevice: unknown sessionId:" + sessionId);
            return;
        }
        XLinkCoreDevice.LocalSession localSession = SessionManager.getInstance().getLocalSession(ByteUtil.bytesToHex(device.getMac()));
        // The session must exist and hold a key before decrypting is tried; the AES key itself
        // comes from getSessionKey2, hashed with MD5.
        if (localSession == null || CommonUtil.isEmpty(localSession.getSessionKey())) {
            XLog.e(TAG, "session key is null for device=" + ByteUtil.bytesToHex(device.getMac()) + " - " + device.hashCode());
            return;
        }
        byte[] uncryptedData;
        try {
            uncryptedData = AesHelper.decrypt(payload, ByteUtil.digestMD5(SessionKeyUtil.getSessionKey2(device)));
        } catch (Exception e) {
            XLog.e(TAG, "handleLocalSyncFromDevice: decrypy fail " + e.getMessage());
            return;
        }
        // The first two decrypted bytes carry the packet type; anything other than the local-sync
        // type is dropped without a log.
        if (ByteUtil.byteToShort(uncryptedData) != ProtocolConstant.PACKET_TYPE_LOCAL_SYNC) {
            return;
        }
        FlaggedPacket payloadBytePacket = FlaggedPacketDecoder.decode(uncryptedData);
        if (payloadBytePacket.hasBody()) {
            byte[] datapoints = payloadBytePacket.body;
            // The listener decides about duplicates; the body's digest is cached afterwards, so
            // the same body arriving again within 15 seconds is found by isDuplicate.
            if (listener != null && listener.isDuplicate(datapoints)) {
                return;
            }
            cacheDigest(datapoints);
            List<XLinkCoreDataPoint> dataPoints = parseDataPoints(datapoints);
            if (dataPoints.size() == 0 || listener == null) {
                return;
            }
            listener.onDataPoints(sessionId, dataPoints);
        }
    }

    private void handleDisconnectFromDevice(String clientId, byte[] payload) {
        XLinkCoreDevice device = LocalDeviceManager.getInstance().getDeviceByClientId(clientId);
        if (device == null) {
            XLog.d(TAG, "handleLocalDisconnectFromDevice: unknown clientId:" + clientId);
            return;
        }
        if (ByteUtil.byteToShort(payload) != ProtocolConstant.PACKET_TYPE_LOCAL_DISCONNECT) {
            return;
        }
        BytePacketDecoder.decode(payload);
    }

    public boolean isDuplicate(byte[] datapoints) {
        byte[] digest = ByteUtil.digestMD5(datapoints);
        // The MD5 bytes are turned into a String to serve as the map key; cacheDigest does the
        // same conversion, so the keys match.
        String cacheKey = digest != null ? new String(digest) : null;
        return digestCache.containsKey(cacheKey);
    }

    public static List<XLinkCoreDataPoint> parseDataPoints(byte[] datapoints) {
        List<XLinkCoreDataPoint> list = new ArrayList<>();
        if (datapoints == null || datapoints.length == 0) {
            return list;
        }
        ByteBuffer buf = ByteBuffer.wrap(datapoints);
        // Each record is a one-byte id, a two-byte header whose top 4 bits are a flag and low 12
        // bits a length, then that many value bytes: 0x07 0x30 0x02 0xAA 0xBB gives id 7, flag 3,
        // length 2 and value AA BB. Records that throw, or that parse rejects with null, are
        // skipped, and reading resumes from the buffer's current position.
        while (buf.position() < buf.capacity()) {
            try {
                byte dataPointId = buf.get();
                short info = buf.getShort();
                // Masking with 0xf after the shift removes sign extension, so a header of 0xA001
                // gives flag 10 rather than a negative value.
                int flag = info >> 12 & 0xf;
                byte[] tag = new byte[info & 0xfff];
                buf.get(tag);
                XLinkCoreDataPoint dataPoint = XLinkCoreDataPoint.parse(dataPointId, flag, tag);
                if (dataPoint == null) continue;
                list.add(dataPoint);
            } catch (Exception ignore) {
            }
        }
        return list;
    }

    private void cacheDigest(byte[] datapoints) {
        byte[] digest = ByteUtil.digestMD5(datapoints);
        String cacheKey = digest != null ? new String(digest) : null;
        if (cacheKey != null) {
            digestCache.put(cacheKey, true);
        } else {
            XLog.d(TAG, "putBytesForCache data is null");
        }
    }
}
