/*
 * Defines the SDK's error codes and the integer value each one carries. The no-argument constants
 * are numbered in declaration order by a counter in a nested holder class, and the others carry
 * explicit seven-digit server codes. Once every constant exists, a static map is filled from value
 * to constant so that fromValue can look codes up. The two fromCoreException overloads turn the
 * core layer's exceptions and error-code enum into this SDK's types, falling back to
 * ERROR_UNKNOWN_CORE_ERROR_CODE for anything they do not match.
 */
package cn.aldevia.sdk.v5.module.main;

import cn.aldevia.sdk.core.XLinkCoreErrorCode;
import cn.aldevia.sdk.core.XLinkCoreException;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK 错误码枚举
 */
public enum XLinkErrorCode {
    /**
     * The first constant built with the no-argument constructor, so it takes the counter's
     * starting value and getValue returns 0.
     */
    ERROR_NONE, // 无错误

    ERROR_RUNTIME_EXCEPTION, // 运行时异常，可能无实际有效的错误信息，参考 getSrcException
    ERROR_INVALID_PARAMS, // 接口调用参数错误，参考 getMessage

    /**
     * Counted values follow declaration order. ERROR_NONE is 0, ERROR_RUNTIME_EXCEPTION is 1 and
     * ERROR_INVALID_PARAMS is 2, so this constant gets 3.
     */
    ERROR_TASK_TIMEOUT, // 任务超时
    ERROR_TASK_CANCELED, // 任务被取消
    ERROR_TASK_DEPENDENCE_TIMEOUT, // 任务依赖等待超时

    // mqtt-client相关错误
    ERROR_MQTT_CLIENT_DISCONNECTED, // mqtt-client 因未能连接服务器错误
    /**
     * Each MQTT constant here shares its name with a core constant, and the switch in
     * fromCoreException(XLinkCoreErrorCode) maps each one to its namesake.
     */
    ERROR_MQTT_CLIENT_INNER_ERROR, // mqtt-client 内部错误
    ERROR_MQTT_CLIENT_INIT_ERROR, // mqtt-client 初始化错误
    ERROR_MQTT_CLIENT_NOT_CONNECTED_BROKER, // mqtt-client 未连接服务器错误
    ERROR_MQTT_CLIENT_NOT_INITIALIZED, // mqtt-client 未初始化错误
    ERROR_MQTT_CLIENT_INVALID_PARAMS, // mqtt-client 错误的参数

    // 兜底错误类型
    ERROR_UNKNOWN_CORE_ERROR_CODE, // 未知的core errorCode

    // 协议版本错误
    ERROR_UNSUPPORTED_PROTOCOL_VERSION, // 不支持的协议版本

    // Local
    ERROR_LOCAL_GET_DEVICE_INFO_FAIL, // 获取设备信息失败
    /**
     * Counting on through the MQTT, fallback and protocol-version constants,
     * ERROR_LOCAL_GET_DEVICE_INFO_FAIL above gets 14, so this one gets 15.
     */
    ERROR_LOCAL_DEVICE_NOT_BOUND, // 设备未绑定
    ERROR_LOCAL_DEVICE_NOT_SET, // 未设置设备
    ERROR_LOCAL_PAIRING_INVALID_PARAM, // 配对参数错误
    ERROR_LOCAL_PAIRING_HANDSHAKE_FAIL, // 配对握手失败
    ERROR_LOCAL_PAIRING_FAIL, // 配对失败
    ERROR_LOCAL_PAIRING_LIMIT_REACHED, // 已取得配对关系数量已达上限
    ERROR_LOCAL_UNPAIRING_FAIL, // 解除配对失败
    ERROR_LOCAL_OPEN_SESSION_FAIL, // 打开会话失败
    ERROR_LOCAL_CLOSE_SESSION_FAIL, // 关闭会话失败
    ERROR_LOCAL_OPEN_SESSION_INVALID_PARAM, // 打开会话参数错误
    ERROR_LOCAL_SESSION_DECRYPT_FAIL, // 会话解密失败
    ERROR_LOCAL_SESSION_ENCRYPT_FAIL, // 会话加密失败
    ERROR_LOCAL_SCAN_DEVICE_EMPTY_PID, // 以空 PID 进行设备扫描
    ERROR_LOCAL_GET_DATA_POINT_FAIL, // 获取数据点失败
    ERROR_LOCAL_SET_DATA_POINT_FAIL, // 设置数据点失败

    // Cloud
    ERROR_CLOUD_DEVICE_OPEN_SESSION_FAIL, // 设备打开会话失败(PAS)
    /**
     * The cloud group continues the count, so ERROR_CLOUD_DEVICE_OPEN_SESSION_FAIL is 30 and this
     * constant is 31.
     */
    ERROR_CLOUD_DEVICE_CLOSE_SESSION_FAIL, // 设备关闭会话失败(PAS)
    ERROR_CLOUD_DISCONNECT_CLOUD_FAIL, // 断开连接至PAS失败
    ERROR_CLOUD_CONNECT_CLOUD_FAIL, // 连接至PAS失败
    ERROR_CLOUD_SUBSCRIBE_DEVICE_FAIL, // 订阅设备到PAS失败
    ERROR_CLOUD_GET_DATA_POINT_FAIL, // 获取数据点失败
    ERROR_CLOUD_SET_DATA_POINT_FAIL, // 设置数据点失败
    ERROR_CLOUD_GET_TICKET_FAIL, // 获取ticket失败

    // Authorization
    ERROR_AUTH_CODE_NOT_PROVIDED, // 云端通道需要先提供授权码

    // Device
    ERROR_DEVICE_NOT_CONNECTED_LOCAL, // 调用接口时，设备未连接到本地
    ERROR_DEVICE_NOT_CONNECTED_CLOUD, // 调用接口时，设备未连接到云端

    // API错误
    ERROR_API_UNKNOWN_ERROR,
    /**
     * The last counted constant, with value 42. Every no-argument constant comes before every
     * explicit one, so for the counted group the value equals the ordinal. Inserting a no-argument
     * constant anywhere above shifts every counted value after it.
     */
    ERROR_USER_NOT_AUTHORIZED,

    /**
     * From here on, values come from the int constructor, which never advances the counter. The
     * explicit codes therefore do not disturb the counted numbering.
     */
    ERROR_API_PARAM_NETIO_ERROR(1001001),
    ERROR_API_PARAM_VALID_ERROR(4001001),
    ERROR_API_PARAM_MUST_NOT_NULL(4001002),
    ERROR_API_PHONE_VERIFYCODE_NOT_EXISTS(4001003),
    ERROR_API_PHONE_VERIFYCODE_ERROR(4001004),
    ERROR_API_REGISTER_PHONE_EXISTS(4001005),
    /**
     * Declaration order does not follow numeric order here, since 4001094 comes before 4001006.
     * Neither getValue nor the lookup map depends on that order.
     */
    ERROR_API_REGISTER_THIRDPARTY_PHONE_EXISTS(4001094),
    ERROR_API_REGISTER_THIRDPARTY_EMAIL_EXISTS(4001096),
    ERROR_API_REGISTER_EMAIL_EXISTS(4001006),
    ERROR_API_ACCOUNT_PASSWORD_ERROR(4001007),
    ERROR_API_ACCOUNT_PASSWORD_RETRY_LIMIT(4001061),
    ERROR_API_ACCOUNT_VAILD_ERROR(4001008),
    ERROR_API_MEMBER_STATUS_ERROR(4001009),
    ERROR_API_REFRESH_TOKEN_ERROR(4001010),
    ERROR_API_MEMBER_ROLE_TYPE_UNKOWN(4001011),// 未知的成员类型
    ERROR_API_MEMBER_INVITE_NOT_ADMIN(4001012),// 无邀请成员权限
    ERROR_API_CAN_NOT_MODIFY_OTHER_MEMBER_INFO(4001013), // 不可以编辑他人信息
    ERROR_API_CAN_NOT_DELETE_YOURSELF(4001014),//不可以删除自己
    ERROR_API_PRODUCT_LINK_TYPE_UNKOWN(4001015),
    ERROR_API_CAN_NOT_DELETE_RELEASE_PRODUCT(4001016),//不能删除已发布的产品
    ERROR_API_FIRMWARE_VERSION_EXISTS(4001017),//固件版本已存在
    ERROR_API_DATAPOINT_TYPE_UNKOWN(4001018),//数据点类型未知
    ERROR_API_DATAPOINT_INDEX_EXISTS(4001019),//该索引已存在
    ERROR_API_CANT_NOT_DELETE_RELEASED_DATAPOINT(4001020),//已经发布的数据点,不能删除
    ERROR_API_DEVICE_MAC_ADDRESS_EXISTS(4001021), // 设备 MAC 地址已存在
    ERROR_API_CAN_NOT_DELETE_ACTIVATED_DEVICE(4001022), // 不能删除已激活设备
    ERROR_API_PROPERTY_KEY_PROTECT(4001023),
    ERROR_API_PROPERTY_LIMIT(4001024),
    ERROR_API_PROPERTY_ADD_EXISTS(4001025),
    ERROR_API_PROPERTY_UPDATE_NOT_EXISTS(4001026),
    ERROR_API_PROPERTY_KEY_ERROR(4001027),
    ERROR_API_EMAIL_VERIFYCODE_NOT_EXISTS(4001028),
    ERROR_API_EMAIL_VERIFYCODE_ERROR(4001029),
    ERROR_API_USER_STATUS_ERROR(4001030),
    ERROR_API_USER_PHONE_NOT_VAILD(4001031),
    ERROR_API_USER_EMAIL_NOT_VAILD(4001032),
    ERROR_API_USER_HAS_SUBSCRIBE_DEVICE(4001033),
    ERROR_API_USER_HAVE_NO_SUBSCRIBE_DEVICE(4001034),
    ERROR_API_UPGRADE_TASK_NAME_EXISTS(4001035),
    ERROR_API_UPGRADE_TASK_STATUS_UNKOWN(4001036),
    ERROR_API_UPGRADE_TASK_HAVE_STARTING_VERSION(4001037),
    ERROR_API_DEVICE_ACTIVE_FAIL(4001038),
    ERROR_API_DEVICE_AUTH_FAIL(4001039),
    ERROR_API_SUBSCRIBE_AUTHORIZE_CODE_ERROR(4001041),
    ERROR_API_EMPOWER_NAME_EXISTS(4001042),
    ERROR_API_ALARM_RULE_NAME_EXISTS(4001043),
    ERROR_API_DATA_TABLE_NAME_EXISTS(4001045),
    ERROR_API_PRODUCT_FIRMWARE_FILE_SIZE_LIMIT(4001046),
    ERROR_API_APP_APN_LICENSE_FILE_SIZE_LIMIT(4001047),
    ERROR_API_APP_APN_IS_NOT_ENABLE(4001048),
    ERROR_API_PRODUCT_CAN_NOT_REGISTER_DEVICE(4001049),
    ERROR_API_NOT_DEVICE_ADMIN(4001076),

    /**
     * 无权限访问:请求非法，签名错误或非法请求
     */
    ERROR_API_INVALID_ACCESS(4031001),

    /**
     * 无权限访问:请求必须包含access_token,请先授权登录
     */
    ERROR_API_NEED_ACCESS_TOKEN(4031002),

    /**
     * 无权限访问:access_token无效或已经退出，请重新登录或刷新token重试
     */
    ERROR_API_ACCESS_TOKEN_INVALID(4031003),

    /**
     * 无权限访问:access_token 过期了，已经不可以再用。
     */
    ERROR_API_ACCESS_TOKEN_EXPIRED(4031021),

    /**
     * 无权限访问:access_token 过期了，已经不可以再用。你可以用refresh_token去刷新获得新的token
     */
    ERROR_API_ACCESS_TOKEN_REFRESH(4031022),

    /**
     * 无权限访问:需要机构/企业API_KEY,请先授权登录
     */
    ERROR_API_NEED_CORP_API(4031004),

    /**
     * 无权限访问:需要机构/企业主管理员权限
     */
    ERROR_API_NEED_CORP_ADMIN_MEMBER(4031005),

    /**
     * 无权限访问:需要有相应的API数据接口权可以访问
     */
    ERROR_API_NEED_DATA_PERMISSION(4031006),

    /**
     * 此用户无权访问里面的私有数据。如果你已经登录链接KEY机构/企业用户，请检查是否有此产品用户的私有数据权限?
     */
    ERROR_API_INVALID_ACCESS_PRIVATE_DATA(4031007),

    /**
     * 该授权已被取消,请重新获取授权
     */
    ERROR_API_SHARE_CANCELED(4031008),

    /**
     * 该授权已被使用
     */
    ERROR_API_SHARE_ACCEPTED(4031009),

    /**
     * 无权限访问: 你的请求已经被拒绝，请求格式非法或签名无效
     */
    ERROR_API_SHARE_INVALID(4031012),

    /**
     * 你访问的URL不存在（如单词错误）
     */
    ERROR_API_URL_NOT_FOUND(4041001),

    /**
     * 错误号4001216，原因：该值不等待中
     */
    ERROR_API_SHARE_NOT_PENDING(4001216),

    /**
     * 错误号4001218，原因：该值不等待中
     */
    ERROR_API_SHARE_NOT_PENDING2(4001218),

    /**
     * 错误号4041002，原因：该帐号不存在
     */
    ERROR_API_MEMBER_ACCOUNT_NO_EXISTS(4041002),

    /**
     * 错误号4041003，原因：该用户不存在
     */
    ERROR_API_MEMBER_NOT_EXISTS(4041003),

    /**
     * 错误号4041004，原因：该邮箱已注册或已被邀请
     */
    ERROR_API_MEMBER_INVITE_EMAIL_NOT_EXISTS(4041004),

    /**
     * 错误号4041005，原因：该产品不存在
     */
    ERROR_API_PRODUCT_NOT_EXISTS(4041005),

    /**
     * 错误号4041006，原因：该固件不存在
     */
    ERROR_API_FIRMWARE_NOT_EXISTS(4041006),

    /**
     * 错误号4041007，原因：该数据点不存在
     */
    ERROR_API_DATAPOINT_NOT_EXISTS(4041007),

    /**
     * 错误号4041008，原因：该设备不存在
     */
    ERROR_API_DEVICE_NOT_EXISTS(4041008),

    /**
     * 错误号4041009，原因：该设备属性项不存在
     */
    ERROR_API_DEVICE_PROPERTY_NOT_EXISTS(4041009),

    /**
     * 错误号4041010，原因：该企业或机构不存在
     */
    ERROR_API_CORP_NOT_EXISTS(4041010),

    /**
     * 错误号4041011，原因：该用户不存在
     */
    ERROR_API_USER_NOT_EXISTS(4041011),

    /**
     * 错误号4041012，原因：该用户属性项不存
     */
    ERROR_API_USER_PROPERTY_NOT_EXISTS(4041012),

    /**
     * 错误号4041013，原因：该固件升级任务不存在
     */
    ERROR_API_UPGRADE_TASK_NOT_EXISTS(4041013),

    /**
     * 错误号4041014，原因：该授权名称不存在
     */
    ERROR_API_EMPOWER_NOT_EXISTS(4041014),

    /**
     * 错误号4041015，原因：该告警规则不存在
     */
    ERROR_API_ALARM_RULE_NOT_EXISTS(4041015),

    /**
     * 错误号4041016，原因：该数据库表名不存在
     */
    ERROR_API_DATA_TABLE_NOT_EXISTS(4041016),

    /**
     * 错误号4041017，原因：该数据不存在
     */
    ERROR_API_DATA_NOT_EXISTS(4041017),

    /**
     * 错误号4041018，原因：该授权不存在
     */
    ERROR_API_SHARE_NOT_EXISTS(4041018),

    /**
     * 错误号4041019，原因：该邮箱没有邀请记录
     */
    ERROR_API_CORP_EMAIL_NOT_EXISTS(4041019),

    /**
     * 错误号4041020，原因：该应用不存在。
     */
    ERROR_API_APP_NOT_EXISTS(4041020),

    /**
     * These codes sit after the 4041xxx group even though they are smaller. Only the number in the
     * parentheses matters for lookup.
     */
    ERROR_API_THIRD_PARTY_OPEN_ID_EXIST_OTHER(4001125), // 该第三方帐号已与其他用户绑定
    ERROR_API_THIRD_PARTY_OPEN_ID_EXIST_QQ(4001126), // 该第三方 OPENID 已被QQ帐号绑定
    ERROR_API_THIRD_PARTY_OPEN_ID_EXIST_WX(4001127),  // 该第三方 OPENID 已被微信帐号绑定
    ERROR_API_THIRD_PARTY_OPEN_ID_EXIST_WB(4001128),  // 该第三方 OPENID 已被微博帐号绑定

    /**
     * 服务器异常
     */
    ERROR_API_SERVICE_EXCEPTION(5031001),

    /**
     * The semicolon ends the constant list, which Java requires before fields, constructors and
     * methods can follow.
     */
    ;

    /**
     * This holds either an explicit server code or a number from the counter. It is assigned only
     * in the two constructors below.
     */
    private int value;

    /**
     * An explicit code is stored as given. It is not checked against the counted range or the
     * other constants.
     */
    XLinkErrorCode(int code) {
        this.value = code;
    }

    XLinkErrorCode() {
        // An enum constructor may not read the enum's own non-constant static fields, and such
        // fields would not be initialized yet while constants are being built. The nested class
        // gets its own initialization on this first call, so counter is already 0 when ERROR_NONE
        // is constructed.
        this.value = IdSequence.nextId();
    }

    /**
     * For a value that fromValue finds, the lookup returns the constant it belongs to.
     */
    public int getValue() {
        return this.value;
    }

    // 为未指定错误码的枚举项按声明顺序分配递增的值
    private static final class IdSequence {
        /**
         * This is changed only while the enum's constants are being constructed. The JVM runs
         * class initialization once, so the numbering is fixed for each load of the class.
         */
        static int counter = 0;

        static int nextId() {
            // Post-increment returns the current count and then adds one. The first call returns 0
            // and leaves 1, and the second returns 1.
            return counter++;
        }
    }

    /**
     * Static initializers run in textual order after the enum constants, so values() already holds
     * every constant when the block below fills this map.
     */
    private static final Map<Integer, XLinkErrorCode> sEnumCacheMap = new HashMap<>();

    static {
        for (XLinkErrorCode code : XLinkErrorCode.values()) {
            // HashMap.put replaces an existing key. If two constants ever shared a value, the one
            // declared later would be the one that fromValue returns.
            sEnumCacheMap.put(code.value, code);
        }
    }

    /**
     * 通过错误码获取枚举对象
     */
    public static XLinkErrorCode fromValue(int errorCode) {
        // HashMap.get returns null for any value that no constant carries. fromValue(43) and any
        // server code not listed above both come back null, so callers must check the result.
        return sEnumCacheMap.get(errorCode);
    }

    /**
     * Builds and returns a ProtocolException rather than throwing it. A null reason fails the
     * instanceof test and takes the else branch.
     */
    public static ProtocolException fromCoreException(Throwable reason) {
        if (reason instanceof cn.aldevia.sdk.core.XLinkCoreException) {
            cn.aldevia.sdk.core.XLinkCoreException e = (cn.aldevia.sdk.core.XLinkCoreException) reason;
            // The message, return code and source throwable of the core exception are carried
            // over. Its error code is one of the core's int codes, which no constant here carries.
            XLinkErrorCode code = ERROR_UNKNOWN_CORE_ERROR_CODE;
            // Only the return code and the source throwable keep details from the core. The SDK
            // error code is always the fallback constant in both branches.
            return new ProtocolException(e.getMessage(), code, e.getRetCode(), e.getSrcThrowable());
        } else {
            // Any throwable that is not a core exception gets a fixed message and the fallback
            // code, with no return code or source attached.
            return new ProtocolException("unknown core exception", ERROR_UNKNOWN_CORE_ERROR_CODE);
        }
    }

    /**
     * Maps each listed core constant to the SDK constant of the same name. Java's switch on an
     * enum throws a NullPointerException when coreErrorCode is null.
     */
    public static XLinkErrorCode fromCoreException(XLinkCoreErrorCode coreErrorCode) {
        // Preset to the fallback so that any core constant without a case below returns
        // ERROR_UNKNOWN_CORE_ERROR_CODE.
        XLinkErrorCode errorCode = ERROR_UNKNOWN_CORE_ERROR_CODE;
        switch (coreErrorCode) {
            case ERROR_NONE: {
                errorCode = ERROR_NONE;
                break;
            }
            case ERROR_MQTT_CLIENT_DISCONNECTED: {
                errorCode = ERROR_MQTT_CLIENT_DISCONNECTED;
                break;
            }
            case ERROR_MQTT_CLIENT_INNER_ERROR: {
                errorCode = ERROR_MQTT_CLIENT_INNER_ERROR;
                break;
            }
            case ERROR_MQTT_CLIENT_INIT_ERROR: {
                errorCode = ERROR_MQTT_CLIENT_INIT_ERROR;
                break;
            }
            case ERROR_MQTT_CLIENT_NOT_CONNECTED_BROKER: {
                errorCode = ERROR_MQTT_CLIENT_NOT_CONNECTED_BROKER;
                break;
            }
            case ERROR_MQTT_CLIENT_NOT_INITIALIZED: {
                errorCode = ERROR_MQTT_CLIENT_NOT_INITIALIZED;
                break;
            }
            case ERROR_MQTT_CLIENT_INVALID_PARAMS: {
                errorCode = ERROR_MQTT_CLIENT_INVALID_PARAMS;
                break;
            }
            // Two core constants collapse into one here. A device-info parse error and a
            // device-info fetch failure both come back as ERROR_LOCAL_GET_DEVICE_INFO_FAIL.
            case ERROR_LOCAL_PARSE_DEVICE_INFO_ERROR:
            case ERROR_LOCAL_GET_DEVICE_INFO_FAIL: {
                errorCode = ERROR_LOCAL_GET_DEVICE_INFO_FAIL;
                break;
            }
            case ERROR_LOCAL_DEVICE_NOT_BOUND: {
                errorCode = ERROR_LOCAL_DEVICE_NOT_BOUND;
                break;
            }
            case ERROR_LOCAL_DEVICE_NOT_SET: {
                errorCode = ERROR_LOCAL_DEVICE_NOT_SET;
                break;
            }
            case ERROR_LOCAL_PAIRING_INVALID_PARAM: {
                errorCode = ERROR_LOCAL_PAIRING_INVALID_PARAM;
                break;
            }
            case ERROR_LOCAL_PAIRING_HANDSHAKE_FAIL: {
                errorCode = ERROR_LOCAL_PAIRING_HANDSHAKE_FAIL;
                break;
            }
            case ERROR_LOCAL_PAIRING_FAIL: {
                errorCode = ERROR_LOCAL_PAIRING_FAIL;
                break;
            }
            case ERROR_LOCAL_PAIRING_LIMIT_REACHED: {
                errorCode = ERROR_LOCAL_PAIRING_LIMIT_REACHED;
                break;
            }
            case ERROR_LOCAL_UNPAIRING_FAIL: {
                errorCode = ERROR_LOCAL_UNPAIRING_FAIL;
                break;
            }
            case ERROR_LOCAL_OPEN_SESSION_FAIL: {
                errorCode = ERROR_LOCAL_OPEN_SESSION_FAIL;
                break;
            }
            case ERROR_LOCAL_CLOSE_SESSION_FAIL: {
                errorCode = ERROR_LOCAL_CLOSE_SESSION_FAIL;
                break;
            }
            case ERROR_LOCAL_OPEN_SESSION_INVALID_PARAM: {
                errorCode = ERROR_LOCAL_OPEN_SESSION_INVALID_PARAM;
                break;
            }
            case ERROR_LOCAL_SESSION_DECRYPT_FAIL: {
                errorCode = ERROR_LOCAL_SESSION_DECRYPT_FAIL;
                break;
            }
            case ERROR_LOCAL_SESSION_ENCRYPT_FAIL: {
                errorCode = ERROR_LOCAL_SESSION_ENCRYPT_FAIL;
                break;
            }
            case ERROR_LOCAL_SCAN_DEVICE_EMPTY_PID: {
                errorCode = ERROR_LOCAL_SCAN_DEVICE_EMPTY_PID;
                break;
            }
            case ERROR_LOCAL_GET_DATA_POINT_FAIL: {
                errorCode = ERROR_LOCAL_GET_DATA_POINT_FAIL;
                break;
            }
            case ERROR_LOCAL_SET_DATA_POINT_FAIL: {
                errorCode = ERROR_LOCAL_SET_DATA_POINT_FAIL;
                break;
            }
            case ERROR_CLOUD_DEVICE_OPEN_SESSION_FAIL: {
                errorCode = ERROR_CLOUD_DEVICE_OPEN_SESSION_FAIL;
                break;
            }
            case ERROR_CLOUD_DEVICE_CLOSE_SESSION_FAIL: {
                errorCode = ERROR_CLOUD_DEVICE_CLOSE_SESSION_FAIL;
                break;
            }
            case ERROR_CLOUD_DISCONNECT_CLOUD_FAIL: {
                errorCode = ERROR_CLOUD_DISCONNECT_CLOUD_FAIL;
                break;
            }
            case ERROR_CLOUD_CONNECT_CLOUD_FAIL: {
                errorCode = ERROR_CLOUD_CONNECT_CLOUD_FAIL;
                break;
            }
            case ERROR_CLOUD_SUBSCRIBE_DEVICE_FAIL: {
                errorCode = ERROR_CLOUD_SUBSCRIBE_DEVICE_FAIL;
                break;
            }
            case ERROR_CLOUD_GET_DATA_POINT_FAIL: {
                errorCode = ERROR_CLOUD_GET_DATA_POINT_FAIL;
                break;
            }
            case ERROR_CLOUD_SET_DATA_POINT_FAIL: {
                errorCode = ERROR_CLOUD_SET_DATA_POINT_FAIL;
                break;
            }
            case ERROR_CLOUD_GET_TICKET_FAIL: {
                errorCode = ERROR_CLOUD_GET_TICKET_FAIL;
                break;
            }
            // Authorization and device-connection errors are mapped like the others, so callers
            // see the same constant whichever layer raised it.
            case ERROR_AUTH_CODE_NOT_PROVIDED: {
                errorCode = ERROR_AUTH_CODE_NOT_PROVIDED;
                break;
            }
            case ERROR_DEVICE_NOT_CONNECTED_LOCAL: {
                errorCode = ERROR_DEVICE_NOT_CONNECTED_LOCAL;
                break;
            }
            case ERROR_DEVICE_NOT_CONNECTED_CLOUD: {
                errorCode = ERROR_DEVICE_NOT_CONNECTED_CLOUD;
                break;
            }
            // Reached for core constants that have no case above. errorCode keeps its preset
            // fallback, and a new core constant without a case here ends up the same way.
            default: {
                break;
            }
        }
        // The switch never produces the SDK-only constants, such as the task, invalid-parameter,
        // protocol-version or API codes.
        return errorCode;
    }
}
