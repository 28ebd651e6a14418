/*
 * Shared constants for the connection layer: connection-source bit flags, default cloud server
 * settings, ping intervals, task and MQTT timeouts, keep-alive values, protocol-version flags,
 * session-closed event names and disconnect-reason bytes.
 */
package cn.aldevia.sdk.core.constant;

public class CoreConstant {

    // 连接方式
    public static final int FROM_UNKNOWN = 0;
    public static final int FROM_LOCAL = 1;
    /**
     * The FROM_ values are separate bits (1, 2, 4), so sources can be OR-ed together and tested
     * with a mask; for example FROM_LOCAL | FROM_CLOUD is 3, and FROM_UNKNOWN (0) sets no bit.
     */
    public static final int FROM_CLOUD = 1 << 1;
    public static final int FROM_PROBE_RESULT = 1 << 2;

    // 默认云端服务器地址
    public static final String DEFAULT_SERVER_ADDRESS = "mqtt.cloud.example";
    // 默认端口
    public static final int DEFAULT_SERVER_PORT = 1883;
    // 默认端口SSL
    public static final int DEFAULT_SERVER_SSL_PORT = 1884;
    // 默认是否开启SSL
    public static final boolean DEFAULT_SERVER_SSL_ENABLED = true;
    // 默认本地心跳间隔
    public static final int DEFAULT_LOCAL_PING_INTERVAL = 10 * 1000;
    // 默认云端心跳间隔
    public static final int DEFAULT_CLOUD_PING_INTERVAL = 10 * 1000;
    // 默认超时
    public static final int DEFAULT_HTTP_TASK_TIMEOUT_NORMAL = 15 * 1000;
    public static final int DEFAULT_LOCAL_TASK_TIMEOUT_NORMAL = 5 * 1000;
    public static final int DEFAULT_CLOUD_TASK_TIMEOUT_NORMAL = 5 * 1000;
    /**
     * Unlike the neighbouring timeouts, this value has no * 1000 factor.
     */
    public static final int DEFAULT_MQTT_CONNECT_TIMEOUT = 15;
    public static final float DEFAULT_MQTT_SN_CLIENT_KEEP_ALIVE_FACTOR = 2.5f;
    public static final short DEFAULT_LOCAL_KEEP_ALIVE = 60;
    public static final short DEFAULT_CLOUD_KEEP_ALIVE = 60;

    public static final boolean DEFAULT_LOCAL_NETWORK_AUTO_CONNECTION = false;
    public static final String DEFAULT_SSL_TRUST_STORE_FILE_NAME = "";
    public static final String DEFAULT_SSL_TRUST_STORE_PASSWORD = "";

    public static final String EVENT_CLOUD_SESSION_CLOSED = "cloud_session_closed";
    public static final String EVENT_LOCAL_SESSION_CLOSED = "local_session_closed";
    //表示所设备支持的协议版本
    public static final int FLAG_PROTOCOL_VERSION_V5 = 0x01;
    /**
     * These are distinct bits, so a device that supports both versions can be described as 0x03.
     */
    public static final int FLAG_PROTOCOL_VERSION_V6 = 0x02;

    // disconnect reasons
    public static final byte DISCONNECT_REASON_NORMAL = 0;
    public static final byte DISCONNECT_REASON_DEVICE_RESET = 1;
    public static final byte DISCONNECT_REASON_DEVICE_INITIALIZATION = 2;
    /**
     * These are byte values 0 to 3.
     */
    public static final byte DISCONNECT_REASON_COMMUNICATION_EXCEPTION = 3;

}
