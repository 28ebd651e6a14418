/*
 * Filters publishes that arrive from the local network broker and handles two topic kinds before
 * other listeners see them. A topic ending in /datapoint/sync is decrypted with the session named
 * in the topic. It is then checked for the local-sync packet type, decoded, optionally
 * de-duplicated, and its data points are passed to the Listener given at construction. A topic
 * ending in /disconnect is decoded as a flag packet, and the device manager is asked to drop that
 * client, using the flag byte as the reason. The boolean returned tells the caller whether the
 * publish was consumed, and any other topic returns false.
 */
package cn.aldevia.sdk.core.java.local;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.java.inner.XLinkCoreDeviceManager;
import cn.aldevia.sdk.core.java.model.codec.ExtendedDataCodec;
import cn.aldevia.sdk.core.java.model.codec.SingleBytePacketCodec;
import cn.aldevia.sdk.core.java.model.local.BitFlagsPacket;
import cn.aldevia.sdk.core.java.model.local.FlagPacket;
import cn.aldevia.sdk.core.java.mqtt.PublishListener;
import cn.aldevia.sdk.core.java.mqtt.XLinkCoreDataDispatcher;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpiringMap;

import org.jetbrains.annotations.NotNull;

/**
 * 拦截器一般拦截并处理本地局域网通信数据
 */
public class XLinkCoreLocalDataInterceptor implements PublishListener {
    private static final String LOG_TAG = "XLinkCoreLocalDataHandler";

    /**
     * Receives parsed data points. It may be null, in which case sync packets are still consumed
     * but nothing is delivered.
     */
    private Listener listener;
    // 数据点去重缓存：以数据的MD5为键，15秒后过期
    private Map<String, Boolean> dataPointCache = ExpiringMap.builder().expiration(15, TimeUnit.SECONDS).build();

    public XLinkCoreLocalDataInterceptor(Listener listener) {
        this.listener = listener;
    }

    /**
     * Dispatches by topic suffix only. The device or session id is pulled from the topic by the
     * dispatcher, and an empty id is logged and leaves the result false.
     */
    @Override
    public boolean onPublishReceived(String topic, byte[] payload) {
        boolean interceptData = false;
        if (topic.endsWith("/datapoint/sync")) {
            // 实时数据推送
            String deviceId = XLinkCoreDataDispatcher.getInstance().extractDeviceId(topic);
            if (!StringUtil.isEmpty(deviceId)) {
                interceptData = handleLocalSync(deviceId, payload);
            } else {
                XLog.e(LOG_TAG, "invalid topic session id: " + topic);
            }
        } else if (topic.endsWith("/disconnect")) {
            // 断开连接
            String deviceId = XLinkCoreDataDispatcher.getInstance().extractDeviceId(topic);
            if (!StringUtil.isEmpty(deviceId)) {
                interceptData = handleLocalDisconnect(deviceId, payload);
            } else {
                XLog.e(LOG_TAG, "invalid topic session id: " + topic);
            }
        }
        return interceptData;
    }

    private boolean handleLocalDisconnect(@NotNull String deviceId, byte[] content) {
        // The leading bytes are read as a short packet type. Only the local-disconnect type is
        // decoded, so any other type falls through and returns false.
        short packetType = ByteUtil.byteToShort(content);
        if (packetType == ProtocolConstant.PACKET_TYPE_LOCAL_DISCONNECT) {
            try {
                FlagPacket requestPacket = SingleBytePacketCodec.decode(content);
                byte reason = requestPacket.flags;
                XLog.d(LOG_TAG, null, new Object[]{"client request disconnect = ", deviceId, " for reason = ", reason});
                // The flag byte of the decoded packet is passed through unchanged as the
                // disconnect reason.
                XLinkCoreDeviceManager.getInstance().disconnectDeviceByClientId(reason, deviceId);
                return true;
            } catch (Exception e) {
                XLog.e(LOG_TAG, "handleLocalDisconnectDevice parse packet fail:" + ByteUtil.bytesToHex(content));
            }
        }
        return false;
    }

    /**
     * 本地设备数据同步
     *
     * @return true 表示已经成功处理，后续回调将不再执行
     */
    private boolean handleLocalSync(@NotNull String sessionId, byte[] content) {
        // Decryption comes first because the type check and decode run on plaintext. A null result
        // means the publish is not handled.
        content = XLinkCoreDataDispatcher.getInstance().decryptLocalData(sessionId, content);
        if (content == null) return false;

        short packetType = ByteUtil.byteToShort(content);
        if (packetType != ProtocolConstant.PACKET_TYPE_LOCAL_SYNC) {
            return false;
        }

        try {
            BitFlagsPacket requestPacket = ExtendedDataCodec.decodeData(content);
            // When bit 6 is clear the packet carries no data points, yet it still counts as
            // handled and true is returned.
            if (requestPacket.isBit6Set()) {
                byte[] payloadB = requestPacket.payloadB;
                boolean enableSsl = XLinkCoreConfig.getInstance().isSslEnabled();
                // Duplicate suppression runs only when SSL is off. With SSL on, every packet is
                // parsed and delivered even if it is identical to a recent one.
                if (!enableSsl) {
                    // 已缓存的重复数据直接丢弃
                    if (isCached(payloadB)) {
                        // Returning false here leaves a repeated payload unconsumed rather than
                        // marking it handled.
                        return false;
                    }
                    // 仅当不支持安全连接时才需要去缓存
                    putCache(payloadB);
                }

                List<XLinkDataPoint> dataPoints = XLinkDataPoint.parseDataPoints(payloadB, 1);
                // 空数据点不回调
                if (dataPoints.size() != 0 && listener != null) {
                    listener.onHandleDataPointUpdate(sessionId, dataPoints);
                }
            }
            return true;
        } catch (Exception e) {
            // Any decode or parse exception is logged with the decrypted bytes in hex, and the
            // method returns false.
            XLog.e(LOG_TAG, "handleLocalSyncFromDevice parse packet fail:" + ByteUtil.bytesToHex(content));
        }
        return false;
    }

    /**
     * Looks up the MD5 digest key of the bytes in the expiring cache. An empty key is never stored
     * by putCache, so it is never found.
     */
    public boolean isCached(byte[] bytes) {
        String cachedKey = StringUtil.getStringEmptyDefault(ByteUtil.digestMD5(bytes));
        return dataPointCache.containsKey(cachedKey);
    }

    private void putCache(byte[] bytes) {
        String cachedKey = StringUtil.getStringEmptyDefault(ByteUtil.digestMD5(bytes));
        // An empty key means no digest was produced, so nothing is cached and the same payload
        // will not be recognised as a repeat.
        if (cachedKey.length() != 0) {
            dataPointCache.put(cachedKey, true);
        } else {
            XLog.d(LOG_TAG, "putBytesForCache data is null");
        }
    }

    public interface Listener {

        /**
         * 处理局域网收到的数据点更新消息
         */
        void onHandleDataPointUpdate(@NotNull String sessionId, List<XLinkDataPoint> dataPoints);
    }
}
