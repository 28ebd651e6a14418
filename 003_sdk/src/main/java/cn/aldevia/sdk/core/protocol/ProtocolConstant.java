/*
 * Central table of wire-protocol values: packet protocol versions, packet type codes for the local
 * and cloud channels, local session encryption settings, MQTT topic templates and numeric topic
 * ids, and MQTT client identity defaults. The static helpers check versions and turn a template
 * into a concrete topic by replacing its {device_id}, {app_id}, {client_id}, {session_id} or
 * {pairing_session_id} placeholder. Type codes are unique only inside their own group, so a code
 * has to be read together with the channel it arrived on.
 */
package cn.aldevia.sdk.core.protocol;

/**
 * Protocol Constant
 */

public class ProtocolConstant {

    //region packet protocol version

    public static final byte PACKET_PROTOCOL_VERSION_V1 = 0x01;
    /**
     * Versions 1 through 6 are defined as bytes, but isSupportedProtocolVersion accepts only V5
     * and V6.
     */
    public static final byte PACKET_PROTOCOL_VERSION_V2 = 0x02;
    public static final byte PACKET_PROTOCOL_VERSION_V3 = 0x03;
    public static final byte PACKET_PROTOCOL_VERSION_V4 = 0x04;
    public static final byte PACKET_PROTOCOL_VERSION_V5 = 0x05;
    public static final byte PACKET_PROTOCOL_VERSION_V6 = 0x06;

    //endregion

    //region xlink header protocol version

    public static final int XLINK_HEADER_PROTOCOL_VERSION_V1 = 1;

    /**
     * Returns 1; V1 is the only header version defined, so this method and
     * isSupportedXlinkHeaderProtocolVersion agree.
     */
    public static int getCurrentXlinkHeaderProtocolVersion() {
        return XLINK_HEADER_PROTOCOL_VERSION_V1;
    }

    /**
     * Only 1 passes; 2 or 0, for example, returns false.
     */
    public static boolean isSupportedXlinkHeaderProtocolVersion(int version) {
        return version == XLINK_HEADER_PROTOCOL_VERSION_V1;
    }

    /**
     * The byte constants widen to int for the comparison, so 5 and 6 return true while 4 or any
     * other value returns false.
     */
    public static boolean isSupportedProtocolVersion(int protocolVersion) {
        return protocolVersion == PACKET_PROTOCOL_VERSION_V5 || protocolVersion == PACKET_PROTOCOL_VERSION_V6;
    }

    //endregion

    //region packet type

    public static final short XLINK_PACKET_TYPE_LOCAL_DISCOVER_DEVICE = 0x0001;
    /**
     * This group starts at 0x0001 above, and its codes 0x0001-0x0004 reuse the numbers of
     * PACKET_TYPE_LOCAL_DEVICE_INFO_GET through PACKET_TYPE_LOCAL_PAIRING_HANDSHAKE_RESULT, so the
     * XLINK_ prefix marks a separate numbering.
     */
    public static final short XLINK_PACKET_TYPE_LOCAL_DISCOVER_DEVICE_RESPONSE = 0x0002;
    public static final short XLINK_PACKET_TYPE_LOCAL_REQUEST_CONNECT_DEVICE = 0x0003;
    public static final short XLINK_PACKET_TYPE_LOCAL_DEVICE_NOTIFY = 0x0004;

    /**
     * Local subcode exchange continues that numbering with 0x0005-0x0007, the same values as
     * PACKET_TYPE_LOCAL_PAIRING, PAIRING_RESULT and DISCONNECT.
     */
    public static final short XLINK_PACKET_TYPE_LOCAL_SEND_SUBCODE = 0x0005;
    public static final short XLINK_PACKET_TYPE_LOCAL_SEND_SUBCODE_RESULT = 0x0006;
    public static final short XLINK_PACKET_TYPE_LOCAL_SUBCODE_STATE = 0x0007;

    /**
     * Local session codes are declared out of numeric order: DISCONNECT (0x0007) and the session
     * handshake pair (0x0008, 0x0009) come before PAIRING (0x0005, 0x0006) below.
     */
    public static final short PACKET_TYPE_LOCAL_DEVICE_INFO_GET = 0x0001;
    public static final short PACKET_TYPE_LOCAL_DEVICE_INFO_GET_RESULT = 0x0002;
    public static final short PACKET_TYPE_LOCAL_PAIRING_HANDSHAKE = 0x0003;
    public static final short PACKET_TYPE_LOCAL_PAIRING_HANDSHAKE_RESULT = 0x0004;
    public static final short PACKET_TYPE_LOCAL_DISCONNECT = 0x0007;
    public static final short PACKET_TYPE_LOCAL_SESSION_HANDSHAKE = 0x0008;
    public static final short PACKET_TYPE_LOCAL_SESSION_HANDSHAKE_RESULT = 0x0009;
    /**
     * Pairing fills the 0x0005-0x0006 gap between handshake result 0x0004 and disconnect 0x0007.
     */
    public static final short PACKET_TYPE_LOCAL_PAIRING = 0x0005;
    public static final short PACKET_TYPE_LOCAL_PAIRING_RESULT = 0x0006;
    /**
     * From here the codes rise by one per message, 0x000a through 0x0011, and each request is
     * followed by its _RESULT.
     */
    public static final short PACKET_TYPE_LOCAL_RESET = 0x000a;
    public static final short PACKET_TYPE_LOCAL_SYNC = 0x000b;
    public static final short PACKET_TYPE_LOCAL_DATA_POINT_SET = 0x000c;
    public static final short PACKET_TYPE_LOCAL_DATA_POINT_SET_RESULT = 0x000d;
    public static final short PACKET_TYPE_LOCAL_DATA_POINT_GET = 0x000e;
    public static final short PACKET_TYPE_LOCAL_DATA_POINT_GET_RESULT = 0x000f;
    public static final short PACKET_TYPE_LOCAL_TICKET_GET = 0x0010;
    public static final short PACKET_TYPE_LOCAL_TICKET_GET_RESULT = 0x0011;
    /**
     * Probe jumps to 0x0066/0x0067 and factory test to 0x007f, outside the contiguous range above.
     */
    public static final short PACKET_TYPE_LOCAL_PROBE = 0x0066;
    public static final short PACKET_TYPE_LOCAL_PROBE_RESULT = 0x0067;

    public static final short PACKET_TYPE_LOCAL_FACTORY_TEST = 0x007f;

    /**
     * Cloud codes share numbers with local ones, since 0x000a is both cloud DATA_POINT_GET_RESULT
     * and local RESET, so the channel decides which table applies.
     */
    public static final short PACKET_TYPE_CLOUD_SYNC = 0x0006;
    public static final short PACKET_TYPE_CLOUD_DATA_POINT_SET = 0x0007;
    public static final short PACKET_TYPE_CLOUD_DATA_POINT_SET_RESULT = 0x0008;
    public static final short PACKET_TYPE_CLOUD_DATA_POINT_GET = 0x0009;
    public static final short PACKET_TYPE_CLOUD_DATA_POINT_GET_RESULT = 0x000a;
    public static final short PACKET_TYPE_CLOUD_APP_OFFLINE = 0x000b;
    public static final short PACKET_TYPE_CLOUD_NOTIFY_EVENT = 0x000d;
    public static final short PACKET_TYPE_CLOUD_SYS_EVENT = 0x000e;
    public static final short PACKET_TYPE_CLOUD_SUBSCRIPTION = 0x000f;
    public static final short PACKET_TYPE_CLOUD_SUBSCRIPTION_RESULT = 0x0010;

    /**
     * Probe, device state, ticket and subcode cloud codes are not contiguous with 0x0006-0x0010,
     * and device state 0x0022 has no _RESULT partner.
     */
    public static final short PACKET_TYPE_CLOUD_PROBE = 0x0020;
    public static final short PACKET_TYPE_CLOUD_PROBE_RESULT = 0x0021;


    public static final short PACKET_TYPE_CLOUD_DEVICE_STATE = 0x0022;

    public static final short PACKET_TYPE_CLOUD_TICKET_GET = 0x0015;
    public static final short PACKET_TYPE_CLOUD_TICKET_GET_RESULT = 0x0016;

    public static final short PACKET_TYPE_CLOUD_REQUEST_SUBCODE = 0x0026;
    public static final short PACKET_TYPE_CLOUD_REQUSET_SUBCODE_RESULT = 0x0027;
    public static final short PACKET_TYPE_CLOUD_SUBCODE_STATE = 0x0029;

    //endregion

    //region session

    public static final String SESSION_LOCAL_ENCRYPTION_ALGORITHM_AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";

    public static final int SESSION_LOCAL_ENCRYPTION_ALGORITHM_BASE = 0x10;

    /**
     * Encryption type codes are 0x00 for none and 0x01 for AES in CBC mode with a 128-bit
     * (16-byte) key, which matches the transformation string above.
     */
    public static final int SESSION_LOCAL_ENCRYPTION_TYPE_NONE = 0x00;
    public static final int SESSION_LOCAL_ENCRYPTION_TYPE_AES_128_CBC = 0x01;

    /**
     * The IV is 16 bytes long, the AES block size and the IV length javax.crypto requires for CBC;
     * any other length makes Cipher.init throw InvalidAlgorithmParameterException.
     */
    public static final byte[] SESSION_LOCAL_ENCRYPTION_AES_IV = new byte[] {
            (byte) 0x41, (byte) 0x73, (byte) 0xF9, (byte) 0x89,
            (byte) 0xC2, (byte) 0x2E, (byte) 0xE6, (byte) 0x31,
            (byte) 0x1F, (byte) 0x4F, (byte) 0xC4, (byte) 0x55,
            (byte) 0x44, (byte) 0x7D, (byte) 0x77, (byte) 0xB6,
    };

    //endregion

    /**
     * 41 73 F9 89 C2 2E E6 31 1F 4F C4 55 44 7D 77 B6
     */
    public static final byte[] XLINK_MAGIC = new byte[] {
            (byte) 0x41, (byte) 0x73, (byte) 0xF9, (byte) 0x89,
            (byte) 0xC2, (byte) 0x2E, (byte) 0xE6, (byte) 0x31,
            (byte) 0x1F, (byte) 0x4F, (byte) 0xC4, (byte) 0x55,
            (byte) 0x44, (byte) 0x7D, (byte) 0x77, (byte) 0xB6,
    };
    /**
     * In each single-character short cloud topic, the character after $ is the matching
     * PACKET_TYPE_CLOUD_* value written as one base-36 digit (0-9, then a-z): SYNC 0x0006 gives
     * $6, TICKET_GET 0x0015 = 21 gives $l, and DEVICE_STATE 0x0022 = 34 gives $y. buildDeviceTopic
     * fills {device_id}, so device 1024 turns $6/{device_id} into $6/1024.
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_SYNC_SHORT = "$6/{device_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_SET_SHORT = "$7/{device_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_SET_RESULT_SHORT = "$8/{device_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_GET_SHORT = "$9/{device_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_GET_RESULT_SHORT = "$a/{device_id}";
    /**
     * These topics carry {app_id} instead, filled by buildAppTopic; $e and $f have no placeholder,
     * so either builder returns them unchanged.
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_OFFLINE_SHORT = "$b/{app_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_NOTIFY_EVENT_SHORT = "$d/{app_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_SYS_EVENT_SHORT = "$e"; // 系统消息
    public static final String PACKET_MQTT_TOPIC_CLOUD_SUBSCRIBE_DEVICE_SHORT = "$f"; // 设备订阅
    public static final String PACKET_MQTT_TOPIC_CLOUD_SUBSCRIBE_DEVICE_RESULT_SHORT = "$g/{app_id}"; // 设备订阅返回结果
    public static final String PACKET_MQTT_TOPIC_CLOUD_TICKET_GET_SHORT = "$l/{device_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_TICKET_GET_RESULT_SHORT = "$m/{device_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_PROBE_SHORT = "$w/{device_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_PROBE_RESULT_SHORT = "$x/{device_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_DEVICE_STATE_SHORT = "$y/{device_id}";

    /**
     * Subcode topics use two-character names, outside the single-digit rule above, and
     * buildAppTopic fills their {app_id}.
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_SUBCODE_REQUEST = "$a1/{app_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_SUBCODE_REQUEST_RESULT = "$a2/{app_id}";
    public static final String PACKET_MQTT_TOPIC_CLOUD_SUBCODE_STATE = "$a4/{app_id}";

    //region mqtt local topic format
    public static final String PACKET_MQTT_TOPIC_LOCAL_FACTORY_TEST = "$xlink/device/{client_id}/production/test";

    /**
     * Client-scoped local topics; buildClientTopic lowercases the client id before inserting it,
     * so AB12 yields $xlink/device/ab12/info/get.
     */
    public static final String PACKET_MQTT_TOPIC_LOCAL_DEVICE_INFO = "$xlink/device/{client_id}/info/get";
    public static final String PACKET_MQTT_TOPIC_LOCAL_DEVICE_INFO_RESULT = "$xlink/device/{client_id}/info/get/result";
    public static final String PACKET_MQTT_TOPIC_LOCAL_CLIENT_RESULT = "$xlink/device/{client_id}/client/result";
    public static final String PACKET_MQTT_TOPIC_LOCAL_PAIRING_HANDSHAKE = "$xlink/device/{client_id}/pairing/handshake";
    public static final String PACKET_MQTT_TOPIC_LOCAL_PAIRING_HANDSHAKE_RESULT = "$xlink/device/{client_id}/pairing/handshake/result";
    public static final String PACKET_MQTT_TOPIC_LOCAL_SESSION_HANDSHAKE = "$xlink/device/{client_id}/session/handshake";
    public static final String PACKET_MQTT_TOPIC_LOCAL_SESSION_HANDSHAKE_RESULT = "$xlink/device/{client_id}/session/handshake/result";
    public static final String PACKET_MQTT_TOPIC_LOCAL_DISCONNECT = "$xlink/device/{client_id}/disconnect";

    /**
     * Pairing topics take {pairing_session_id} and must go through buildPairingSessionTopic,
     * because buildSessionTopic matches only {session_id} and leaves these topics untouched.
     */
    public static final String PACKET_MQTT_TOPIC_LOCAL_PAIRING = "$xlink/device/{pairing_session_id}/pairing";
    public static final String PACKET_MQTT_TOPIC_LOCAL_PAIRING_RESULT = "$xlink/device/{pairing_session_id}/pairing/result";


    /**
     * These eleven session-scoped topics are filled by buildSessionTopic.
     */
    public static final String PACKET_MQTT_TOPIC_LOCAL_RESET = "$xlink/device/{session_id}/reset";
    public static final String PACKET_MQTT_TOPIC_LOCAL_DATA_POINT_SYNC = "$xlink/device/{session_id}/datapoint/sync";
    public static final String PACKET_MQTT_TOPIC_LOCAL_DATA_POINT_SET = "$xlink/device/{session_id}/datapoint/set";
    public static final String PACKET_MQTT_TOPIC_LOCAL_DATA_POINT_GET = "$xlink/device/{session_id}/datapoint/get";
    public static final String PACKET_MQTT_TOPIC_LOCAL_TICKET_GET = "$xlink/device/{session_id}/ticket/get";
    public static final String PACKET_MQTT_TOPIC_LOCAL_DEVICE_RESULT = "$xlink/device/{session_id}/session/result";
    public static final String PACKET_MQTT_TOPIC_LOCAL_DATA_POINT_SET_RESULT = "$xlink/device/{session_id}/datapoint/set/result";
    public static final String PACKET_MQTT_TOPIC_LOCAL_DATA_POINT_GET_RESULT = "$xlink/device/{session_id}/datapoint/get/result";
    public static final String PACKET_MQTT_TOPIC_LOCAL_TICKET_GET_RESULT = "$xlink/device/{session_id}/ticket/get/result";
    public static final String PACKET_MQTT_TOPIC_LOCAL_PROBE = "$xlink/device/{session_id}/probe";
    public static final String PACKET_MQTT_TOPIC_LOCAL_PROBE_RESULT = "$xlink/device/{session_id}/probe/result";

    //endregion

    //region mqtt topic id

    public static final int TOPIC_ID_CLIENT_FACTORY_TEST = 64408;
    /**
     * Fixed ids for client- and pairing-scoped topics use each of the nine values 64526-64534
     * once, plus 64408 for factory test, and are given as absolute values, not increments.
     */
    public static final int TOPIC_ID_CLIENT_INFO_GET = 64534;
    public static final int TOPIC_ID_CLIENT_INFO_GET_RESULT = 64533;
    public static final int TOPIC_ID_CLIENT_PAIRING_HANDSHAKE = 64532;
    public static final int TOPIC_ID_CLIENT_PAIRING_HANDSHAKE_RESULT = 64531;
    public static final int TOPIC_ID_CLIENT_DISCONNECT = 64528;
    public static final int TOPIC_ID_CLIENT_SESSION_HANDSHAKE = 64527;
    public static final int TOPIC_ID_CLIENT_SESSION_HANDSHAKE_RESULT = 64526;

    public static final int TOPIC_ID_SESSION_PAIRING_PAIR = 64530;
    public static final int TOPIC_ID_SESSION_PAIRING_PAIR_RESULT = 64529;

    /**
     * Reset is increment 1, and the others run without gaps in the same order as the {session_id}
     * templates above, ending with PROBE_RESULT at 11.
     */
    public static final int TOPIC_ID_SESSION_DEVICE_RESET_INCREMENT = 1;

    public static final int TOPIC_ID_SESSION_DEVICE_DP_SYNC_INCREMENT = 2;

    public static final int TOPIC_ID_SESSION_DEVICE_DP_SET_INCREMENT = 3;

    public static final int TOPIC_ID_SESSION_DEVICE_DP_GET_INCREMENT = 4;

    public static final int TOPIC_ID_SESSION_DEVICE_TICKET_GET_INCREMENT = 5;

    public static final int TOPIC_ID_SESSION_DEVICE_RESULT_INCREMENT = 6;

    public static final int TOPIC_ID_SESSION_DEVICE_DP_SET_RESULT_INCREMENT = 7;

    public static final int TOPIC_ID_SESSION_DEVICE_DP_GET_RESULT_INCREMENT = 8;

    public static final int TOPIC_ID_SESSION_DEVICE_TICKET_GET_RESULT_INCREMENT = 9;

    public static final int TOPIC_ID_SESSION_DEVICE_PROBE_INCREMENT = 10;

    public static final int TOPIC_ID_SESSION_DEVICE_PROBE_RESULT_INCREMENT = 11;

    /**
     * Equals both the highest increment and the number of {session_id} templates, 11.
     */
    public static final int TOPIC_COUNT_SESSION_SUBSCRIBED = 11;

    //endregion

    public static String buildDeviceTopic(String topic, int deviceId) {
        // String.replace swaps every occurrence, and a template without {device_id} comes back
        // unchanged; a null topic throws NullPointerException. Negative ids keep their sign, so -5
        // gives $6/-5.
        return topic.replace("{device_id}", Integer.toString(deviceId));
    }

    public static String buildClientTopic(String topic, String clientId) {
        // A null clientId skips the substitution and leaves the placeholder in the returned topic;
        // otherwise the id is lowercased first.
        if(clientId != null) return topic.replace("{client_id}", clientId.toLowerCase());
        return topic;
    }

    public static String buildSessionTopic(String topic, String sessionId) {
        // Same null and lowercase rules as buildClientTopic, applied to {session_id}.
        if(sessionId != null) return topic.replace("{session_id}", sessionId.toLowerCase());
        return topic;
    }

    public static String buildPairingSessionTopic(String topic, String sessionId) {
        // Same rules again, for {pairing_session_id}.
        if(sessionId != null) return topic.replace("{pairing_session_id}", sessionId.toLowerCase());
        return topic;
    }

    public static String buildAppTopic(String topic, int appId) {
        // Works like buildDeviceTopic but for {app_id}, so app 7 turns $b/{app_id} into $b/7.
        return topic.replace("{app_id}", Integer.toString(appId));
    }

    //region mqtt client config

    public static final int MQTT_CLIENT_VERSION = 3;
    /**
     * The format variant appends RES:%1$s;, so String.format(PACKET_MQTT_CLIENT_ID_FORMAT, x) with
     * x as the string x gives X:APP;A:4;V:3;RES:x;. The V:3 in both literals is typed in, not
     * built from MQTT_CLIENT_VERSION.
     */
    public static final String PACKET_MQTT_CLIENT_ID = "X:APP;A:4;V:3;";
    public static final String PACKET_MQTT_CLIENT_ID_FORMAT = "X:APP;A:4;V:3;RES:%1$s;";
    /**
     * A short, the same type as mKeepAlive in XLinkCoreXLinkMQTTClient.
     */
    public static final short MQTT_DEFAULT_KEEP_ALIVE = 60;

    //endregion

}
