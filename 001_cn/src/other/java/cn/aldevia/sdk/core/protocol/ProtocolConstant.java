/*
 * Collects the protocol's shared vocabulary: version numbers, packet type codes for the local and
 * cloud channels, MQTT topic templates with brace placeholders, numeric topic ids and types, MQTT
 * client id and keep-alive values, and session encryption parameters. A caller picks a template
 * constant and passes it to the build helper whose placeholder it contains, such as
 * buildSessionTopic for the TOPIC_NAME_SESSION_* templates or buildDeviceTopic for the
 * "$x/{device_id}" short topics. The version helpers report 6 as current and accept only 5 and 6.
 */
package cn.aldevia.sdk.core.protocol;

/**
 * All members are static, so the class is used without instances. Local and cloud packet type
 * codes share one numeric range, so a code means something only together with its channel: 0x0006
 * is the local pairing result and also the cloud data point sync. Each TOPIC_TYPE_* value equals
 * the local packet type code of the same message; for example, session handshake is 0x0008 in both
 * groups and ticket get result is 0x0011 in both.
 */
public class ProtocolConstant {


    //================ 协议版本号 ================
    /**
     * 协议版本号1
     */
    public static final int PACKET_PROTOCOL_VERSION_V1 = 1;

    /**
     * 协议版本号2
     */
    public static final int PACKET_PROTOCOL_VERSION_V2 = 2;

    /**
     * 协议版本号3
     */
    public static final int PACKET_PROTOCOL_VERSION_V3 = 3;

    /**
     * 协议版本4
     */
    public static final int PACKET_PROTOCOL_VERSION_V4 = 4;

    /**
     * 协议版本5
     */
    public static final int PACKET_PROTOCOL_VERSION_V5 = 5;

    /**
     * 协议版本V6
     */
    public static final int PACKET_PROTOCOL_VERSION_V6 = 6;


    //================ 报文类型（Local） ================
    /**
     * 报文类型: (local)设备信息获取报文
     */
    public static final short PACKET_TYPE_LOCAL_DEVICE_INFO_GET = 0x0001;

    /**
     * 报文类型: (local)设备信息获取结果
     */
    public static final short PACKET_TYPE_LOCAL_DEVICE_INFO_GET_RESULT = 0x0002;

    /**
     * 报文类型: (local)局域网配对握手
     */
    public static final short PACKET_TYPE_LOCAL_PAIRING_HANDSHAKE = 0x0003;

    /**
     * 报文类型: (local)局域网配对握手结果
     */
    public static final short PACKET_TYPE_LOCAL_PAIRING_HANDSHAKE_RESULT = 0x0004;

    /**
     * 报文类型: (local)局域网配对
     */
    public static final short PACKET_TYPE_LOCAL_PAIRING = 0x0005;

    /**
     * 报文类型: (local)局域网配对结果
     */
    public static final short PACKET_TYPE_LOCAL_PAIRING_RESULT = 0x0006;

    /**
     * 报文类型: (local)局域网断开连接报文
     */
    public static final short PACKET_TYPE_LOCAL_DISCONNECT = 0x0007;

    /**
     * 报文类型: (local)局域网会话握手
     */
    public static final short PACKET_TYPE_LOCAL_SESSION_HANDSHAKE = 0x0008;

    /**
     * 报文类型: (local)局域网会话握手结果
     */
    public static final short PACKET_TYPE_LOCAL_SESSION_HANDSHAKE_RESULT = 0x0009;

    /**
     * 报文类型: (local)局域网设备重置
     */
    public static final short PACKET_TYPE_LOCAL_RESET = 0x000A;

    /**
     * 报文类型: (local)局域网数据点同步
     */
    public static final short PACKET_TYPE_LOCAL_SYNC = 0x000B;

    /**
     * 报文类型: (local)局域网数据点设置
     */
    public static final short PACKET_TYPE_LOCAL_DATA_POINT_SET = 0x000C;

    /**
     * 报文类型: (local)局域网数据点设置结果
     */
    public static final short PACKET_TYPE_LOCAL_DATA_POINT_SET_RESULT = 0x000D;

    /**
     * 报文类型: (local)局域网数据点获取
     */
    public static final short PACKET_TYPE_LOCAL_DATA_POINT_GET = 0x000E;

    /**
     * 报文类型: (local)局域网数据点获取结果
     */
    public static final short PACKET_TYPE_LOCAL_DATA_POINT_GET_RESULT = 0x000F;

    /**
     * 报文类型: (local)票据获取
     */
    public static final short PACKET_TYPE_LOCAL_TICKET_GET = 0x0010;

    /**
     * 报文类型: (local)票据获取结果
     */
    public static final short PACKET_TYPE_LOCAL_TICKET_GET_RESULT = 0x0011;

    //================ 报文类型CLOUD ================

    /**
     * 报文类型: (cloud)数据点同步报文
     */
    public static final short PACKET_TYPE_CLOUD_SYNC = 0x0006;
    /**
     * 报文类型: (cloud)数据点设置报文
     */
    public static final short PACKET_TYPE_CLOUD_DATA_POINT_SET = 0x0007;
    /**
     * 报文类型: (cloud)数据点设置结果报文
     */
    public static final short PACKET_TYPE_CLOUD_DATA_POINT_SET_RESULT = 0x0008;
    /**
     * 报文类型: (cloud)数据点获取报文
     */
    public static final short PACKET_TYPE_CLOUD_DATA_POINT_GET = 0x0009;
    /**
     * 报文类型: (cloud)数据点获取结果报文
     */
    public static final short PACKET_TYPE_CLOUD_DATA_POINT_GET_RESULT = 0x000A;
    /**
     * 报文类型: (cloud)APP离线报文
     */
    public static final short PACKET_TYPE_CLOUD_APP_OFFLINE = 0x000B;
    /**
     * 报文类型: (cloud)NOTIFY事件报文
     */
    public static final short PACKET_TYPE_CLOUD_NOTIFY_EVENT = 0x000D;
    /**
     * 报文类型: (cloud)系统事件报文
     */
    public static final short PACKET_TYPE_CLOUD_SYS_EVENT = 0x000E;

    /**
     * 报文类型: (cloud)设备订阅报文
     */
    public static final short PACKET_TYPE_CLOUD_SUBSCRIPTION = 0x000F;

    /**
     * 报文类型: (cloud)票据获取报文
     */
    public static final short PACKET_TYPE_CLOUD_TICKET_GET = 0x0015;

    /**
     * 报文类型: (cloud)票据获取结果报文
     */
    public static final short PACKET_TYPE_CLOUD_TICKET_GET_RESULT = 0x0016;

    // 云端 MQTT Topic

    /**
     * 数据点同步报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_SYNC_SHORT = "$6/{device_id}";

    /**
     * 数据点设置报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_SET_SHORT = "$7/{device_id}";

    /**
     * 数据点设置结果报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_SET_RESULT_SHORT = "$8/{device_id}";

    /**
     * 数据点获取报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_GET_SHORT = "$9/{device_id}";

    /**
     * 数据点获取结果报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_DATA_POINT_GET_RESULT_SHORT = "$a/{device_id}";

    /**
     * APP离线报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_OFFLINE_SHORT = "$b/{app_id}";

    /**
     * 设备自定义事件报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_NOTIFY_EVENT_SHORT = "$d/{app_id}";

    /**
     * 系统事件报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_SYS_EVENT_SHORT = "$e";

    /**
     * 订阅设备报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_SUBSCRIBE_DEVICE_SHORT = "$f";

    /**
     * 订阅设备结果报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_SUBSCRIBE_DEVICE_RESULT_SHORT = "$g/{app_id}";

    /**
     * 票据获取报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_TICKET_GET_SHORT = "$l/{device_id}";

    /**
     * 票据获取结果报文Topic
     */
    public static final String PACKET_MQTT_TOPIC_CLOUD_TICKET_GET_RESULT_SHORT = "$m/{device_id}";


    // ==== client topic ====

    /**
     * 客户端设备信息获取Topic
     */
    public static final String TOPIC_NAME_CLIENT_INFO_GET = "$xlink/device/{client_id}/info/get";

    /**
     * 设备信息获取结果Topic
     */
    public static final String TOPIC_NAME_CLIENT_INFO_GET_RESULT = "$xlink/device/{client_id}/info/get/result";

    /**
     * 客户端结果Topic
     */
    public static final String TOPIC_NAME_CLIENT_RESULT = "$xlink/device/{client_id}/client/result";

    /**
     * 局域网配对握手Topic
     */
    public static final String TOPIC_NAME_CLIENT_PAIRING_HANDSHAKE = "$xlink/device/{client_id}/pairing/handshake";

    /**
     * 局域网配对握手结果topic
     */
    public static final String TOPIC_NAME_CLIENT_PAIRING_HANDSHAKE_RESULT = "$xlink/device/{client_id}/pairing/handshake/result";

    /**
     * 局域网会话握手Topic
     */
    public static final String TOPIC_NAME_CLIENT_SESSION_HANDSHAKE = "$xlink/device/{client_id}/session/handshake";

    /**
     * 局域网会话握手结果topic
     */
    public static final String TOPIC_NAME_CLIENT_SESSION_HANDSHAKE_RESULT = "$xlink/device/{client_id}/session/handshake/result";

    /**
     * 断开连接报文Topic
     */
    public static final String TOPIC_NAME_CLIENT_DISCONNECT = "$xlink/device/{client_id}/disconnect";

    /**
     * 设备配对报文Topic
     */
    public static final String TOPIC_NAME_SESSION_PAIRING_PAIR = "$xlink/device/{pairing_session_id}/pairing";

    /**
     * 设备配对结果报文Topic
     */
    public static final String TOPIC_NAME_SESSION_PAIRING_PAIR_RESULT = "$xlink/device/{pairing_session_id}/pairing/result";


    /**
     * 设备重置Topic
     */
    public static final String TOPIC_NAME_SESSION_DEVICE_RESET = "$xlink/device/{session_id}/reset";

    /**
     * 数据点同步报文Topic
     */
    public static final String TOPIC_NAME_SESSION_DEVICE_DP_SYNC = "$xlink/device/{session_id}/datapoint/sync";

    /**
     * 数据点设置报文Topic
     */
    public static final String TOPIC_NAME_SESSION_DEVICE_DP_SET = "$xlink/device/{session_id}/datapoint/set";

    /**
     * 数据点获取报文Topic
     */
    public static final String TOPIC_NAME_SESSION_DEVICE_DP_GET = "$xlink/device/{session_id}/datapoint/get";

    /**
     * 票据获取报文Topic
     */
    public static final String TOPIC_NAME_SESSION_DEVICE_TICKET_GET = "$xlink/device/{session_id}/ticket/get";

    /**
     * 会话结果Topic
     */
    public static final String TOPIC_NAME_SESSION_DEVICE_RESULT = "$xlink/device/{session_id}/session/result";

    /**
     * 数据点设置结果Topic
     */
    public static final String TOPIC_NAME_SESSION_DEVICE_DP_SET_RESULT = "$xlink/device/{session_id}/datapoint/set/result";

    /**
     * 数据点获取结果Topic
     */
    public static final String TOPIC_NAME_SESSION_DEVICE_DP_GET_RESULT = "$xlink/device/{session_id}/datapoint/get/result";

    /**
     * 票据获取结果Topic
     */
    public static final String TOPIC_NAME_SESSION_DEVICE_TICKET_GET_RESULT = "$xlink/device/{session_id}/ticket/get/result";

    /**
     * 客户端局域网配对握手topic ID
     */
    public static final int TOPIC_ID_CLIENT_PAIRING_HANDSHAKE = 0xfc14;

    /**
     * 客户端局域网配对握手结果topic ID
     */
    public static final int TOPIC_ID_CLIENT_PAIRING_HANDSHAKE_RESULT = 0xfc13;

    /**
     * 客户端断开连接topic ID
     */
    public static final int TOPIC_ID_CLIENT_DISCONNECT = 0xfc10;


    /**
     * 客户端会话握手topic ID
     */
    public static final int TOPIC_ID_CLIENT_SESSION_HANDSHAKE = 0xfc0f;

    /**
     * 客户端会话握手结果topic ID
     */
    public static final int TOPIC_ID_CLIENT_SESSION_HANDSHAKE_RESULT = 0xfc0e;


    /**
     * 设备配对topic ID
     */
    public static final int TOPIC_ID_SESSION_PAIRING_PAIR = 0xfc12;

    /**
     * 设备配对结果topic ID
     */
    public static final int TOPIC_ID_SESSION_PAIRING_PAIR_RESULT = 0xfc11;

    /**
     * 设备重置Topic ID 增量
     */
    public static final int TOPIC_ID_SESSION_DEVICE_RESET_INCREMENT = 0x0001;

    /**
     * 数据点同步Topic ID 增量
     */
    public static final int TOPIC_ID_SESSION_DEVICE_DP_SYNC_INCREMENT = 0x0002;

    /**
     * 数据点设置Topic ID 增量
     */
    public static final int TOPIC_ID_SESSION_DEVICE_DP_SET_INCREMENT = 0x0003;

    /**
     * 数据点获取Topic ID 增量
     */
    public static final int TOPIC_ID_SESSION_DEVICE_DP_GET_INCREMENT = 0x0004;

    /**
     * 票据获取Topic ID 增量
     */
    public static final int TOPIC_ID_SESSION_DEVICE_TICKET_GET_INCREMENT = 0x0005;

    /**
     * 会话结果Topic ID 增量
     */
    public static final int TOPIC_ID_SESSION_DEVICE_RESULT_INCREMENT = 0x0006;

    /**
     * 数据点设置结果Topic ID 增量
     */
    public static final int TOPIC_ID_SESSION_DEVICE_DP_SET_RESULT_INCREMENT = 0x0007;

    /**
     * 数据点获取结果Topic ID 增量
     */
    public static final int TOPIC_ID_SESSION_DEVICE_DP_GET_RESULT_INCREMENT = 0x0008;

    /**
     * 票据获取结果Topic ID 增量
     */
    public static final int TOPIC_ID_SESSION_DEVICE_TICKET_GET_RESULT_INCREMENT = 0x0009;


    // ==== topic type ====
    /**
     * 客户端设备信息获取Topic
     */
    public static final int TOPIC_TYPE_CLIENT_INFO_GET = 0x0001;

    /**
     * 局域网配对握手结果Topic
     */
    public static final int TOPIC_TYPE_CLIENT_PAIRING_HANDSHAKE_RESULT = 0x0004;

    /**
     * 局域网会话握手结果Topic
     */
    public static final int TOPIC_TYPE_CLIENT_SESSION_HANDSHAKE_RESULT = 0x0009;

    /**
     * 局域网配对握手Topic
     */
    public static final int TOPIC_TYPE_CLIENT_PAIRING_HANDSHAKE = 0x0003;

    /**
     * 局域网连接断开Topic
     */
    public static final int TOPIC_TYPE_CLIENT_DISCONNECT = 0x0007;

    /**
     * 局域网会话握手Topic
     */
    public static final int TOPIC_TYPE_CLIENT_SESSION_HANDSHAKE = 0x0008;

    /**
     * 局域网配对Topic
     */
    public static final int TOPIC_TYPE_SESSION_PAIRING_PAIR = 0x0005;

    /**
     * 局域网配对结果Topic
     */
    public static final int TOPIC_TYPE_SESSION_PAIRING_PAIR_RESULT = 0x0006;

    /**
     * 重置设备Topic
     */
    public static final int TOPIC_TYPE_SESSION_DEVICE_RESET = 0x000A;

    /**
     * 同步数据Topic
     */
    public static final int TOPIC_TYPE_SESSION_DEVICE_DP_SYNC = 0x000B;

    /**
     * 设置数据点Topic
     */
    public static final int TOPIC_TYPE_SESSION_DEVICE_DP_SET = 0x000C;

    /**
     * 局域网获取数据点Topic
     */
    public static final int TOPIC_TYPE_SESSION_DEVICE_DP_GET = 0x000E;

    /**
     * 局域网获取票据Topic
     */
    public static final int TOPIC_TYPE_SESSION_DEVICE_TICKET_GET = 0x0010;

    /**
     * 局域网数据点设置结果Topic
     */
    public static final int TOPIC_TYPE_SESSION_DEVICE_DP_SET_RESULT = 0x000D;

    /**
     * 局域网数据点获取结果Topic
     */
    public static final int TOPIC_TYPE_SESSION_DEVICE_DP_GET_RESULT = 0x000F;

    /**
     * 票据获取结果Topic
     */
    public static final int TOPIC_TYPE_SESSION_DEVICE_DP_TICKET_GET_RESULT = 0x0011;


    /**
     * Fixed MQTT client identifier string. It is also the exact prefix of the format string below,
     * so both forms begin the same way.
     */
    public static final String PACKET_MQTT_CLIENT_ID = "X:APP;A:4;V:1;";
    /**
     * Used with String.format and a single argument, which fills %1$s. For example, formatting
     * with "abc" gives "X:APP;A:4;V:1;RES:abc;", which is the plain client id above followed by
     * the RES field and a closing semicolon.
     */
    public static final String PACKET_MQTT_CLIENT_ID_FORMAT = "X:APP;A:4;V:1;RES:%1$s;";
    /**
     * MQTT expresses keep-alive in seconds, so 60 means one minute between pings when the link is
     * idle. It is declared as a short, whose signed range tops out at 32767, and 60 fits well
     * inside that.
     */
    public static final short MQTT_DEFAULT_KEEP_ALIVE = 60;


    /**
     * Topic构建方法
     * @param template topic模板
     * @param deviceId 设备id
     * @return 构建好的topic
     */
    public static String buildDeviceTopic(String template, int deviceId) {
        // String.replace swaps every literal "{device_id}" for the decimal id. For example,
        // ("$7/{device_id}", 1234) gives "$7/1234", and a negative id keeps its sign, as in
        // "$7/-5". A template without that placeholder, such as "$e", comes back unchanged.
        return template.replace("{device_id}", Integer.toString(deviceId));
    }

    /**
     * Topic构建方法
     * @param template topic模板
     * @param clientId clientId
     * @return 构建好的topic
     */
    public static String buildClientTopic(String template, String clientId) {
        // The client id is lowercased using the JVM default locale before substitution. For
        // example, "AbC1" with TOPIC_NAME_CLIENT_INFO_GET gives ".../device/abc1/info/get". A null
        // clientId throws a NullPointerException when toLowerCase is called. Placeholders other
        // than {client_id} are left in place.
        return template.replace("{client_id}", clientId.toLowerCase());
    }

    /**
     * Topic构建方法
     * @param template topic模板
     * @param sessionId sessionid
     * @return 构建好的topic
     */
    public static String buildSessionTopic(String template, String sessionId) {
        // Same approach as buildClientTopic, but for the TOPIC_NAME_SESSION_* templates. The
        // session id is lowercased, so "A1B2" and "a1b2" produce the same topic. Passing a client
        // or pairing template returns it unchanged, because it contains no {session_id}.
        return template.replace("{session_id}", sessionId.toLowerCase());
    }

    /**
     * Topic构建方法
     * @param template topic模板
     * @param pairingSessionId pairingSessionId
     * @return 构建好的topic
     */
    public static String buildPairingSessionTopic(String template, String pairingSessionId) {
        // Fills only {pairing_session_id}, which appears in the two pairing templates. The id is
        // lowercased, matching the other string-id builders, so mixed-case ids map to one topic.
        return template.replace("{pairing_session_id}", pairingSessionId.toLowerCase());
    }

    /**
     * Topic构建方法
     * @param template topic模板
     * @param appId appId
     * @return 构建好的topic
     */
    public static String buildAppTopic(String template, int appId) {
        // Writes the app id in decimal, like buildDeviceTopic. For example, ("$b/{app_id}", 7)
        // gives "$b/7".
        return template.replace("{app_id}", Integer.toString(appId));
    }

    /**
     * Reports the version this code speaks when it builds packets.
     */
    public static int getCurrentProtocolVersion() {
        // Returns 6, the highest version constant defined above.
        return PACKET_PROTOCOL_VERSION_V6;
    }

    /**
     * Decides whether a received version number can be handled. The current version returned by
     * getCurrentProtocolVersion is always accepted.
     */
    public static boolean isSupportedProtocolVersion(int protocolVersion) {
        // Only 5 and 6 pass. Versions 1 to 4 return false, as do 0, negative numbers and anything
        // above 6, even though constants for 1 to 4 exist.
        return protocolVersion == PACKET_PROTOCOL_VERSION_V5 || protocolVersion == PACKET_PROTOCOL_VERSION_V6;
    }



    // 会话通信协议字段
    public static final String SESSION_LOCAL_ENCRYPTION_ALGORITHM_AES_CBC_PKCS5PADDING = "AES/CBC/PKCS5Padding";
    /**
     * 16 is the AES block size in bytes, and it is also the length of the IV array below.
     */
    public static final int SESSION_LOCAL_ENCRYPTION_ALGORITHM_BASE = 16;

    /**
     * The AES/CBC transformation named above needs an IV of exactly 16 bytes, and this array holds
     * 16 entries. Values above 0x7f are cast to byte because Java bytes are signed.
     */
    public static final byte[] SESSION_LOCAL_ENCRYPTION_AES_IV = new byte[]{0x41, 0x73, (byte) 0xf9, (byte) 0x89, (byte) 0xc2, 0x2e, (byte) 0xe6, 0x31, 0x1f, 0x4f, (byte) 0xc4, 0x55, 0x44, 0x7d, 0x77, (byte) 0xb6};

    /**
     * Code for UDP as the local session transport. It is the only transport value defined here.
     */
    public static final int SESSION_LOCAL_NETWORK_PROTOCOL_TYPE_UDP = 1;

    /**
     * Encryption type codes: 0 means payloads are sent without encryption.
     */
    public static final int SESSION_LOCAL_ENCRYPTION_TYPE_NONE = 0;
    /**
     * 1 selects AES-128 in CBC mode, which pairs with the AES/CBC/PKCS5Padding transformation and
     * the 16-byte IV above. AES-128 uses a 16-byte key.
     */
    public static final int SESSION_LOCAL_ENCRYPTION_TYPE_AES_128_CBC = 1;

    /**
     * Ticket type codes are bytes, so each fits in a single byte of a packet. This value marks a
     * subscription ticket.
     */
    public static final byte TICKET_TYPE_SUBSCRIPTION = 1;          // 订阅票据
    /**
     * Marks a sharing ticket. Only these two ticket types are defined.
     */
    public static final byte TICKET_TYPE_SHARE = 2;                 // 分享票据

}
