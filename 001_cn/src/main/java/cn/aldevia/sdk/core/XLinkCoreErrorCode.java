/*
 * Enumerates the core error codes and gives each constant an int value from a counter at
 * construction, so values follow declaration order from 0. fromValue maps an int back to its
 * constant through a map that is built once, after all constants exist. Inserting, removing or
 * reordering a constant shifts the value of every constant after it.
 */
package cn.aldevia.sdk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>核心的错误码
 */
public enum XLinkCoreErrorCode {
    ERROR_NONE,  //无错误

    ERROR_API_INVALID_PARAMS, // API层面接到无效参数
    ERROR_API_UNKNOWN,  //API接口内部未知异常

    ERROR_MQTT_CLIENT_DISCONNECTED,  // MQTT连接断开
    ERROR_MQTT_CLIENT_INNER_ERROR,  //mqtt客户端内部异常
    ERROR_MQTT_CLIENT_INIT_ERROR,
    ERROR_MQTT_CLIENT_NOT_CONNECTED_BROKER,  //连接服务器失败
    ERROR_MQTT_CLIENT_NOT_INITIALIZED,   //没有初始化MQTT Client
    ERROR_MQTT_CLIENT_INVALID_PARAMS, // mqtt 接到无效参数

    ERROR_LOCAL_PARSE_DEVICE_INFO_ERROR,     //解析设备信息错误
    ERROR_LOCAL_GET_DEVICE_INFO_FAIL,       //获取设备信息失败
    ERROR_LOCAL_DEVICE_NOT_BOUND,     //设备没有绑定
    ERROR_LOCAL_DEVICE_NOT_SET,       //未设置连网设备
    ERROR_LOCAL_PAIRING_INVALID_PARAM,    // 无效的参数
    ERROR_LOCAL_PAIRING_HANDSHAKE_FAIL,   // 配对握手失败
    ERROR_LOCAL_PAIRING_FAIL,   // 配对失败
    ERROR_LOCAL_PAIRING_LIMIT_REACHED,  //  配对上限
    ERROR_LOCAL_UNPAIRING_FAIL,   //取消配对失败
    ERROR_LOCAL_OPEN_SESSION_FAIL,    //打开Session失败
    ERROR_LOCAL_CLOSE_SESSION_FAIL,   //关闭Session失败
    ERROR_LOCAL_OPEN_SESSION_INVALID_PARAM,  //打开Session时参数无效
    ERROR_LOCAL_SESSION_DECRYPT_FAIL,     //Session解密失败
    ERROR_LOCAL_SESSION_ENCRYPT_FAIL,     //Session加密失败
    ERROR_LOCAL_SESSION_INVALID_EMPTY,            //无效的Session
    ERROR_LOCAL_SCAN_DEVICE_EMPTY_PID,            // 设备上报的pid为空
    ERROR_LOCAL_GET_DATA_POINT_FAIL,              //获取数据点失败
    ERROR_LOCAL_SET_DATA_POINT_FAIL,              //设置属性失败
    ERROR_LOCAL_GET_TICKET_FAIL,                  //获取Ticket失败
    ERROR_LOCAL_CONNECTION_LOST,                  //与设备连接断开

    ERROR_CLOUD_DEVICE_OPEN_SESSION_FAIL,          //设备打开Session失败
    ERROR_CLOUD_DEVICE_CLOSE_SESSION_FAIL,         //设备关闭Session失败
    ERROR_CLOUD_DISCONNECT_CLOUD_FAIL,             //断开云端连接失败
    ERROR_CLOUD_CONNECT_CLOUD_FAIL,
    ERROR_CLOUD_SUBSCRIBE_DEVICE_FAIL,
    ERROR_CLOUD_GET_DATA_POINT_FAIL,
    ERROR_CLOUD_SET_DATA_POINT_FAIL,
    ERROR_CLOUD_GET_TICKET_FAIL,
    ERROR_AUTH_CODE_NOT_PROVIDED,
    ERROR_DEVICE_NOT_CONNECTED_LOCAL,
    ERROR_DEVICE_NOT_CONNECTED_CLOUD,
    ;

    /**
     * Assigned once in a constructor, so ERROR_NONE gets 0 and ERROR_MQTT_CLIENT_DISCONNECTED, the
     * fourth constant, gets 3.
     */
    private int value;

    private static final Map<Integer, XLinkCoreErrorCode> sEnumCacheMap = new HashMap<Integer, XLinkCoreErrorCode>();

    static {
        // Runs after every constant is constructed, so each value is already set; if two constants
        // shared a value, the later one would stay in the map.
        for (XLinkCoreErrorCode xLinkCoreEnum : XLinkCoreErrorCode.values()) {
            sEnumCacheMap.put(xLinkCoreEnum.value, xLinkCoreEnum);
        }
    }

    /**
     * The counter sits in a nested class because an enum constructor may not read the enum's own
     * non-constant static fields.
     */
    XLinkCoreErrorCode() {
        this.value = ValueCounter.nextValue();
    }

    /**
     * Sets the value directly without advancing the counter.
     */
    XLinkCoreErrorCode(int val) {
        this.value = val;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * Returns null for a value with no constant, such as -1.
     */
    public static XLinkCoreErrorCode fromValue(int value) {
        return sEnumCacheMap.get(value);
    }

    private static final class ValueCounter {
        static int next = 0;

        //内部静态类，计数使用
        static int nextValue() {
            return next++;
        }
    }
}
