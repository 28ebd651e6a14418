/*
 * Routes incoming cloud messages by topic prefix to a handler and turns the decoded packets into
 * calls on the Listener given at construction. onUdpReceived picks the handler from the topic.
 * Most branches first read a device id from the topic through XLinkCoreDataDispatcher, and each
 * handler checks the packet type at the head of the payload before decoding. Data point sync
 * messages pass through a short-lived digest cache, so the same data point bytes arriving again
 * within 15 seconds are dropped unless SSL is enabled. Every handler returns whether it consumed
 * the message, and a false result is logged here and returned to the caller.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.StringUtil;
import cn.aldevia.sdk.common.XLog;
import org.json.JSONObject;
import cn.aldevia.sdk.core.XLinkCoreConfig;
import cn.aldevia.sdk.core.java.ParseManager;
import cn.aldevia.sdk.core.java.packet.tlv.TlvProbeCloudResult;
import cn.aldevia.sdk.core.java.model.tlv.cloud.CloudBytesPacketCodec;
import cn.aldevia.sdk.core.java.model.tlv.cloud.CloudFlagPacketCodec;
import cn.aldevia.sdk.core.java.model.codec.EventNotifyPacketCodec;
import cn.aldevia.sdk.core.java.model.codec.StatePacketCodec;
import cn.aldevia.sdk.core.java.model.cloud.EventNotifyPacket;
import cn.aldevia.sdk.core.java.model.cloud.HeaderFlagsPacket;
import cn.aldevia.sdk.core.java.model.cloud.ReportPacket;
import cn.aldevia.sdk.core.java.model.cloud.StatePacket;
import cn.aldevia.sdk.core.java.model.cloud.SysEventPacket;
import cn.aldevia.sdk.core.java.mqtt.XLinkCoreDataDispatcher;
import cn.aldevia.sdk.core.java.mqtt.CloudDataInterceptor;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.core.model.XLinkDataPoint;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.jodah.expiringmap.ExpiringMap;

import org.jetbrains.annotations.NotNull;

public class XLinkCoreCloudDataInterceptor implements CloudDataInterceptor {
    private static final String LOG_TAG = "XLinkCoreCloudDataInterceptor";

    /**
     * Receives every decoded result; while it is null, each handler returns false without
     * decoding, so every message is reported as unhandled.
     */
    private Listener listener;
    /**
     * MD5 digests of recently seen data point bytes, keyed by the digest string; entries expire
     * after 15 seconds, which limits both the map size and the window in which a duplicate is
     * suppressed.
     */
    private Map<String, Boolean> digestCache = ExpiringMap.builder()
            .expiration(15, TimeUnit.SECONDS)
            .build();

    public XLinkCoreCloudDataInterceptor(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onUdpReceived(int msgId, String topic, byte[] payload) {
        boolean handled = false;
        if (topic.startsWith("$6/")) {
            int deviceId = XLinkCoreDataDispatcher.getInstance().parseIdFromTopic(topic);
            if (deviceId != -1) {
                handled = handleDataPointSync(msgId, deviceId, payload);
            }
        } else if (topic.startsWith("$d/")) {
            int deviceId = XLinkCoreDataDispatcher.getInstance().parseIdFromTopic(topic);
            if (deviceId != -1) {
                handled = handleEvent(msgId, deviceId, payload);
            }
        } else if (topic.startsWith("$a4/")) {
            int deviceId = XLinkCoreDataDispatcher.getInstance().parseIdFromTopic(topic);
            if (deviceId != -1) {
                handled = handleCommonPacket(topic, deviceId, payload);
            }
        } else if (topic.startsWith("$y/")) {
            int deviceId = XLinkCoreDataDispatcher.getInstance().parseIdFromTopic(topic);
            if (deviceId != -1) {
                handled = handleOnlineStatus(msgId, deviceId, payload);
            }
        } else if (topic.startsWith("$e")) {
            handled = handleSysEvent(msgId, payload);
        } else if (topic.startsWith("$x/") &&
                XLinkCoreConfig.getInstance().isCleanSession()) {
            int deviceId = XLinkCoreDataDispatcher.getInstance().parseIdFromTopic(topic);
            if (deviceId != -1) {
                handled = handleCloudProbe(msgId, deviceId, payload);
            }
        }
        // Reached alike for an unparsable id, an unknown prefix, a wrong packet type, a null
        // listener, a duplicate or a decode failure, all under the same message.
        if (!handled) {
            XLog.e(LOG_TAG, null, "invalid device id in topic:", topic);
        }
        return handled;
    }

    /**
     * Reports whether cacheDigest stored the digest of these bytes within the expiry window; it
     * only reads the cache and never adds to it.
     */
    private boolean isCached(byte[] payload) {
        String digest = StringUtil.getStringEmptyDefault(ByteUtil.digestMD5(payload));
        if (digestCache.containsKey(digest)) {
            return true;
        }
        return false;
    }


    /**
     * Data points are delivered only when the probe result carries the cloud template flag and at
     * least one point parses. A matching packet type that decodes to null or yields no points
     * still counts as handled, while a parse exception is logged with the raw bytes and reported
     * as unhandled.
     */
    private boolean handleCloudProbe(int msgId, int deviceId, byte[] payload) {

        short msgType = ByteUtil.byteToShort(payload);
        if (msgType == ProtocolConstant.PACKET_TYPE_CLOUD_PROBE_RESULT && listener != null) {
            try {
                TlvProbeCloudResult packet = ParseManager.getInstance().parseTlvProbeCloudResult(payload);
                if (packet != null) {
                    List<XLinkDataPoint> dataPoints = new ArrayList<>();
                    if (XLinkDataPoint.hasCloudDpTemplateFlag(packet.flags)) {
                        dataPoints = XLinkDataPoint.parseDataPoints(packet.payload, 6);
                    }
                    if (dataPoints.size() > 0) {
                        listener.onHandleDataPointUpdate(deviceId, dataPoints);
                    }
                }
                return true;
            } catch (Exception e) {
                XLog.e(LOG_TAG, "handleCloudProbeFromCloudDevice parse packet fail:" + ByteUtil.bytesToHex(payload));
                return false;
            }
        }
        return false;
    }

    /**
     * Hands a state-subcode packet to the listener with the command id read from the decoded
     * ReportPacket, and a null parse result leaves the message unhandled. There is no try/catch
     * here, so an exception from parsing reaches the caller of onUdpReceived.
     */
    private boolean handleCommonPacket(String topic, int deviceId, byte[] payload) {
        if (ByteUtil.byteToShort(payload) == ProtocolConstant.PACKET_TYPE_CLOUD_SUBCODE_STATE && listener != null) {
            ReportPacket packet = ParseManager.getInstance().parse(ReportPacket.class, payload);
            if (packet != null) {
                listener.onHandleCommonPacket(topic, deviceId, packet.commandId, packet);
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a device online or offline state into a synthetic event notification, so listeners
     * receive it on the same path as cloud events. Its payload is a two-byte length followed by
     * JSON text, and any other state type returns false.
     */
    private boolean handleOnlineStatus(int msgId, int deviceId, byte[] payload) {
        if (ByteUtil.byteToShort(payload) == ProtocolConstant.PACKET_TYPE_CLOUD_DEVICE_STATE && listener != null) {
            StatePacket packet = StatePacketCodec.decode(payload);
            if (packet.stateType == XLinkCoreEventNotify.TYPE_STATE_DEVICE_ONLINE ||
                    packet.stateType == XLinkCoreEventNotify.TYPE_STATE_DEVICE_OFFLINE) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("device_id", deviceId);
                jsonObject.put("type", packet.stateType == XLinkCoreEventNotify.TYPE_STATE_DEVICE_ONLINE ? "online" : "offline");

                byte[] eventPayload = StringUtil.getBytes(jsonObject.toString());
                XLinkCoreEventNotify notify = new XLinkCoreEventNotify();
                notify.fromId = deviceId;
                notify.fromType = 10;
                try {
                    // Sets bit 1 in an otherwise empty flags byte; an IndexOutOfBoundsException
                    // from setBit is swallowed, leaving notifyFlags at its default.
                    notify.notifyFlags = ByteUtil.setBit((byte) 0, 1, true);
                } catch (IndexOutOfBoundsException e) {
                }
                notify.messageType = 5;
                // For JSON text of 40 bytes the payload is 42 bytes: shortToByte writes the length
                // 40 into the first two bytes, then the text is copied in from offset 2.
                notify.payload = new byte[2 + eventPayload.length];
                ByteUtil.shortToByte(notify.payload, 0, (short) eventPayload.length);
                System.arraycopy(eventPayload, 0, notify.payload, 2, eventPayload.length);
                listener.onHandleEventNotify(notify);
                return true;
            }
        }
        return false;
    }

    private boolean handleDataPointSync(int msgId, int deviceId, byte[] payload) {
        if (ByteUtil.byteToShort(payload) == ProtocolConstant.PACKET_TYPE_CLOUD_SYNC && listener != null) {
            try {
                HeaderFlagsPacket packet = CloudFlagPacketCodec.decode(payload);
                // A packet without flag 6 is consumed silently: true is returned and no data point
                // update is sent.
                if (!packet.isFlag6()) {
                    return true;
                }
                byte[] dataPointBytes = packet.payload;

                // With SSL enabled the duplicate check is skipped and every sync is parsed.
                // Otherwise, bytes whose digest is still cached are logged and reported as
                // unhandled.
                if (XLinkCoreConfig.getInstance().isSslEnabled() || !isCached(dataPointBytes)) {
                    // The digest is stored before parsing, so bytes that then fail to parse still
                    // suppress an identical copy for the rest of the window.
                    cacheDigest(dataPointBytes);
                    List<XLinkDataPoint> dataPoints = XLinkDataPoint.parseDataPoints(dataPointBytes, 2);
                    if (dataPoints.size() != 0) {
                        listener.onHandleDataPointUpdate(deviceId, dataPoints);
                    }
                    return true;
                } else {
                    XLog.d(LOG_TAG, "cloud listener has cache for datapoints and do nothing");
                    return false;
                }
            } catch (Exception e) {
                XLog.e(LOG_TAG, "handleCloudSyncFromCloudDevice parse packet fail:" + ByteUtil.bytesToHex(payload));
                return false;
            }
        }
        return false;
    }

    /**
     * Copies the event fields one by one into the notification. A packet with a null or empty
     * payload is logged and counted as handled without reaching the listener.
     */
    private boolean handleEvent(int msgId, int deviceId, byte[] payload) {
        if (ByteUtil.byteToShort(payload) == ProtocolConstant.PACKET_TYPE_CLOUD_NOTIFY_EVENT && listener != null) {
            try {
                EventNotifyPacket packet = EventNotifyPacketCodec.decode(payload);
                byte[] eventPayload = packet.payload;
                if (eventPayload != null && eventPayload.length != 0) {
                    XLinkCoreEventNotify notify = new XLinkCoreEventNotify();
                    notify.messageType = packet.msgType;
                    notify.payload = packet.payload;
                    notify.fromId = packet.fromId;
                    notify.fromType = packet.fromType;
                    notify.notifyFlags = packet.notifyFlags;

                    listener.onHandleEventNotify(notify);
                }
                XLog.d(LOG_TAG, "handleCloudEventFromCloudDevice: " + packet.toString());
                return true;
            } catch (Exception e) {
                XLog.e(LOG_TAG, "handleCloudEventFromCloudDevice parse packet fail:" + ByteUtil.bytesToHex(payload));
                return false;
            }
        }
        return false;
    }

    /**
     * System events are not tied to a device, so no id is read from the topic; any decode
     * exception is logged with the raw bytes in hex and turned into false.
     */
    private boolean handleSysEvent(int msgId, byte[] payload) {
        if (ByteUtil.byteToShort(payload) == ProtocolConstant.PACKET_TYPE_CLOUD_SYS_EVENT && listener != null) {
            try {
                SysEventPacket packet = CloudBytesPacketCodec.decode(payload);
                XLinkCoreSysEvent sysEvent = new XLinkCoreSysEvent();
                sysEvent.eventType = packet.eventType;
                sysEvent.eventPayload = packet.eventPayload;

                listener.onHandleSysEvent(sysEvent);
                XLog.d(LOG_TAG, "handleSysEventFromCloudDevice: " + packet.toString());
                return true;
            } catch (Exception e) {
                XLog.e(LOG_TAG, "handleSysEventFromCloudDevice parse packet fail:" + ByteUtil.bytesToHex(payload));
                return false;
            }
        }
        return false;
    }

    /**
     * Stores the digest under the same string key that isCached looks up; a null digest is only
     * logged, so those bytes are never marked as seen.
     */
    private void cacheDigest(byte[] data) {
        byte[] digest = ByteUtil.digestMD5(data);
        if (digest != null) {
            digestCache.put(StringUtil.getStringEmptyDefault(digest), true);
        } else {
            XLog.d(LOG_TAG, "putBytesForCache data is null");
        }
    }

    /**
     * Callbacks through which decoded cloud traffic leaves the interceptor; each is called
     * directly on the thread that calls onUdpReceived.
     */
    public interface Listener {
        void onHandleDataPointUpdate(int deviceId, List<XLinkDataPoint> dataPoints);

        void onHandleEventNotify(XLinkCoreEventNotify eventNotify);

        void onHandleSysEvent(XLinkCoreSysEvent sysEvent);

        void onHandleCommonPacket(@NotNull String topic, int deviceId, short commandId, @NotNull Object packet);
    }
}
