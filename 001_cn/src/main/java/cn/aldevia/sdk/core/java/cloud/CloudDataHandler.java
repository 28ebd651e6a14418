/*
 * Routes incoming MQTT messages by topic to data point, event and system event handling, and hands
 * decoded model objects to one listener. For each kind it checks the packet type in the payload's
 * first two bytes, parses the packet and copies its fields into a model object. Data point
 * payloads are de-duplicated by the MD5 of their bytes: they are stored in a cache that expires
 * after 15 seconds, but the skip check asks the listener's isCached, not this handler's cache.
 * Unless the SDK config asks for every update event, a payload the listener reports as cached is
 * dropped. parseDataPoints decodes the data point list format and is static, so it can be used
 * without a handler.
 */
package cn.aldevia.sdk.core.java.cloud;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.XLog;
import cn.aldevia.sdk.core.java.protocol.packet.EventNotifyPacket;
import cn.aldevia.sdk.core.java.protocol.packet.EventNotifyPacketParser;
import cn.aldevia.sdk.core.java.protocol.packet.ExtendedPacket;
import cn.aldevia.sdk.core.java.protocol.packet.ExtendedPacketParser;
import cn.aldevia.sdk.core.java.protocol.packet.SystemEventPacket;
import cn.aldevia.sdk.core.java.protocol.packet.SystemEventPacketParser;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;
import cn.aldevia.sdk.core.model.XLinkCoreEventNotify;
import cn.aldevia.sdk.core.model.XLinkCoreSysEvent;
import cn.aldevia.sdk.core.protocol.ProtocolConstant;
import cn.aldevia.sdk.v5.module.main.XLinkSDK;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.jodah.expiringmap.ExpiringMap;

public class CloudDataHandler {

    /**
     * Keys are MD5 bytes turned into a String with the platform charset; putCache and isCached use
     * the same conversion, so their keys match.
     */
    private Map<String, Boolean> cache = ExpiringMap.builder().expiration(15L, TimeUnit.SECONDS).build();

    private DataHandlerListener listener;

    /**
     * Takes the first run of digits directly after a slash that is not the topic's first
     * character, e.g. "$6/1234" gives 1234 and "a/b/77/x" gives 77.
     */
    private static final Pattern TOPIC_ID_PATTERN = Pattern.compile(".+?/(\\d+).*?");

    public CloudDataHandler(DataHandlerListener listener){
        this.listener = listener;
    }

    /**
     * The checks run in order and the first match wins, so a topic that fits several patterns is
     * handled as data points. Topics that match none are ignored, and msgType is only passed
     * along.
     */
    public void dispatchMessage(int msgType, String topic, byte[] payload) {
        if (topic.endsWith("/datapoint/sync") || topic.startsWith("$6/")) {
            int deviceId = parseIdFromTopic(topic);
            if (deviceId != -1) {
                handleDataPoints(msgType, deviceId, payload);
            } else {
                XLog.e("XLinkCoreCloudDataHandler", "invalid topic device id: " + topic);
            }
        } else if (topic.endsWith("/notify/event") || topic.startsWith("$d/")) {
            int appId = parseIdFromTopic(topic);
            if (appId != -1) {
                handleEvent(msgType, appId, payload);
            } else {
                XLog.e("XLinkCoreCloudDataHandler", "invalid topic app id: " + topic);
            }
        }
        else if (topic.endsWith("/sys/event") || topic.startsWith("$e")) {
            handleSysEvent(msgType, payload);
        }

    }

    /**
     * Returns -1 when no slash-and-digits part is found, which callers log as an invalid id.
     */
    private int parseIdFromTopic(String topic) {
        Matcher matcher = TOPIC_ID_PATTERN.matcher(topic);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return -1;
    }

    private void handleDataPoints(int msgType, int deviceId, byte[] payload) {
        // The packet type is read from the payload's leading bytes; any other type is skipped
        // without logging.
        short packetType = ByteUtil.byteToShort(payload);

        if (packetType != ProtocolConstant.PACKET_TYPE_CLOUD_SYNC) {
            return;
        }

        ExtendedPacket extendedPacket = ExtendedPacketParser.parse(payload);
        if (extendedPacket.hasPayload() && extendedPacket.payload != null) {
            byte[] dataPoints = extendedPacket.payload;
            // The data points are still cached below, which restarts their 15-second window for
            // the next check.
            if (!XLinkSDK.getConfig().isNotifyAllUpdateEvent() && listener != null && listener.isCached(dataPoints)) {
                XLog.d("XLinkCoreCloudDataHandler", "cloud listener has cache for datapoints and do nothing");
                return;
            }
            this.putCache(dataPoints);
            List<XLinkCoreDataPoint> dataPointList = parseDataPoints(dataPoints);
            if (dataPointList.size() != 0 && this.listener != null) {
                this.listener.onDataPoints(deviceId, dataPointList);
            }
        }
    }

    private void handleEvent(int msgType, int appId, byte[] payload) {
        short packetType = ByteUtil.byteToShort(payload);

        if (packetType != ProtocolConstant.PACKET_TYPE_CLOUD_NOTIFY_EVENT) {
            return;
        }

        EventNotifyPacket eventNotifyPacket = EventNotifyPacketParser.parse(payload);
        byte[] eventPayload = eventNotifyPacket.payload;
        // An event is forwarded only when its payload is non-empty, but it is logged either way.
        if (eventPayload != null && eventPayload.length != 0) {
            XLinkCoreEventNotify eventNotify = new XLinkCoreEventNotify();
            eventNotify.messageType = eventNotifyPacket.messageType;
            eventNotify.payload = eventNotifyPacket.payload;
            eventNotify.fromId = eventNotifyPacket.fromId;
            eventNotify.fromType = eventNotifyPacket.fromType;
            eventNotify.notifyFlags = eventNotifyPacket.notifyFlags;

            if (this.listener != null) {
                this.listener.onEvent(eventNotify);
            }
        }

        XLog.d("XLinkCoreCloudDataHandler", "handleCloudEventFromCloudDevice: " + eventNotifyPacket.toString());
    }

    private void handleSysEvent(int msgType, byte[] payload) {
        short packetType = ByteUtil.byteToShort(payload);

        if (packetType != ProtocolConstant.PACKET_TYPE_CLOUD_SYS_EVENT) {
            return;
        }

        SystemEventPacket packet = SystemEventPacketParser.parse(payload);

        // The packet is parsed even with no listener, so it can still be logged.
        if (this.listener != null){
            XLinkCoreSysEvent sysEvent = new XLinkCoreSysEvent();
            sysEvent.eventType = packet.eventType;
            sysEvent.eventPayload = packet.eventPayload;
            this.listener.onSysEvent(sysEvent);
        }
        XLog.d("XLinkCoreCloudDataHandler", "handleSysEventFromCloudDevice: " + packet.toString());
    }

    public boolean isCached(byte[] payload){
        byte[] md5 = ByteUtil.digestMD5(payload);
        String key = md5 != null ? new String(md5) : null;
        return this.cache.containsKey(key);
    }

    /**
     * Each entry is 1 type byte, a 2-byte big-endian flag, then the data. The flag's top 4 bits
     * are the transform and its low 12 bits the length, e.g. flag 0x2005 gives transform 2 and 5
     * data bytes. Parsing stops at a short header or an overlong length, keeping the entries
     * already read. Null or empty input gives an empty list, and entries that
     * XLinkCoreDataPoint.parse returns as null are left out.
     */
    public static List<XLinkCoreDataPoint> parseDataPoints(byte[] payload) {
        List<XLinkCoreDataPoint> dataPointList = new ArrayList<>();
        if (payload != null && payload.length != 0) {
            ByteBuffer buffer = ByteBuffer.wrap(payload);
            while (buffer.position() < buffer.capacity()) {
                if (buffer.remaining() < 3) {
                    XLog.e("XLinkCoreCloudDataHandler", "incomplete datapoint header, remaining: " + buffer.remaining());
                    break;
                }
                byte type = buffer.get();
                short flag = buffer.getShort();
                // Masking with 0xF after the shift cancels sign extension of the signed short, so
                // a flag of 0xF00A still gives 15.
                int transformWay = (flag >> 12) & 0xF;
                int dataLen = flag & 0xFFF;
                if (dataLen > buffer.remaining()) {
                    XLog.e("XLinkCoreCloudDataHandler", "datapoint length " + dataLen + " exceeds remaining " + buffer.remaining());
                    break;
                }
                byte[] dataPointPayload = new byte[dataLen];
                buffer.get(dataPointPayload);
                XLinkCoreDataPoint dataPoint = XLinkCoreDataPoint.parse(type, transformWay, dataPointPayload);
                if (dataPoint != null) {
                    dataPointList.add(dataPoint);
                    XLog.d("XLinkCoreCloudDataHandler", dataPoint.toString());
                }
            }
            return dataPointList;
        } else {
            return dataPointList;
        }
    }

    /**
     * Only the hash is stored, with value true, and the map's 15-second expiry removes it.
     */
    private void putCache(byte[] data) {
        byte[] md5 = ByteUtil.digestMD5(data);
        if (md5 != null) {
            this.cache.put(new String(md5), true);
        } else {
            XLog.d("XLinkCoreCloudDataHandler", "putBytesForCache data is null");
        }
    }

    public interface DataHandlerListener {
        void onDataPoints(int deviceId, List<XLinkCoreDataPoint> dataPoints);

        void onEvent(XLinkCoreEventNotify event);

        void onSysEvent(XLinkCoreSysEvent event);

        boolean isCached(byte[] dataPoints);
    }
}
