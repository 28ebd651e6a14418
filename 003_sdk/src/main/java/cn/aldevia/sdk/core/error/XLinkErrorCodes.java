/*
 * Holds the result and error codes as int constants, grouped by numeric range. Six-digit values
 * cover device operations on the local and cloud paths, task outcomes, SDK-side failures and
 * factory commands. Seven-digit values make up the ERROR_API_ series. In many six-digit groups a
 * value ending in 00 is the success and the values after it are failures, but several groups lay
 * out differently, so code should compare against the named constants instead of reading meaning
 * from digits. Each field is a static final int set from a literal, so it is a compile-time
 * constant that Java copies into every class reading it; a changed number reaches callers only
 * when they are recompiled.
 */
package cn.aldevia.sdk.core.error;

/**
 * Every member is a static constant and no constructor is declared, so callers use
 * XLinkErrorCodes.NAME without an instance. The codes are plain ints, not an enum, so any int can
 * arrive where one is expected, and a handler needs a default branch for values not listed here.
 */
public class XLinkErrorCodes {

    /**
     * Pairing-handshake results on the local path: 100400 is success and 100401 to 100405 are five
     * failure reasons, so code - 100400 gives 0 for success and 1 to 5 for a failure.
     */
    public static final int PAIRING_HANDSHAKE_LOCAL_SUCCESS = 100400;
    public static final int PAIRING_HANDSHAKE_LOCAL_FAIL_DH_PARAMS_INVALID=100401;
    public static final int PAIRING_HANDSHAKE_LOCAL_FAIL_TICKET_VERIFY = 100402;
    public static final int PAIRING_HANDSHAKE_LOCAL_FAIL_PUBLIC_KEY_INVALID = 100403;
    public static final int PAIRING_HANDSHAKE_LOCAL_FAIL_PIN_VERIFY = 100404;
    public static final int PAIRING_HANDSHAKE_LOCAL_FAIL_DEVICE_NOT_READY = 100405;

    /**
     * Pairing results are kept in the 1006xx block, apart from the 1004xx handshake block. A test
     * such as code / 100 == 1004 matches handshake results only, since 100601 / 100 = 1006.
     */
    public static final int PAIRING_LOCAL_SUCCESS = 100600;
    public static final int PAIRING_LOCAL_FAIL_REACH_PAIRING_LIMIT = 100601;

    /**
     * Session-handshake results use 1009xx. Two of its reasons also appear in the pairing
     * handshake under other numbers: DH_PARAMS_INVALID is 100903 here against 100401, and
     * PUBLIC_KEY_INVALID is 100904 against 100403. The same reason therefore has to be matched
     * separately for each handshake kind.
     */
    public static final int SESSION_HANDSHAKE_LOCAL_SUCCESS = 100900;
    public static final int SESSION_HANDSHAKE_LOCAL_FAIL_UNKNOWN_PAIRING_ID = 100901;
    public static final int SESSION_HANDSHAKE_LOCAL_FAIL_VERIFY = 100902;
    public static final int SESSION_HANDSHAKE_LOCAL_FAIL_DH_PARAMS_INVALID = 100903;
    public static final int SESSION_HANDSHAKE_LOCAL_FAIL_PUBLIC_KEY_INVALID = 100904;

    /**
     * Datapoint writes on the local path. The cloud write reports through 2008xx instead, so one
     * outcome has two numbers: an unauthorised write is 101302 here and 200802 over the cloud, and
     * code covering both paths must list both.
     */
    public static final int SET_DATAPOINT_LOCAL_SUCCESS = 101300;
    public static final int SET_DATAPOINT_LOCAL_FAIL = 101301;
    public static final int SET_DATAPOINT_LOCAL_FAIL_UNAUTHORISED = 101302;
    public static final int SET_DATAPOINT_LOCAL_FAIL_DEVICE_FAULT = 101303;
    public static final int SET_DATAPOINT_LOCAL_FAIL_TYPE_ERROR = 101304;

    /**
     * Local datapoint reads use the FLAG_NOT_SUPPORTED and UNAUTHORISED reasons at offsets 1 and
     * 2, the same offsets the probe block uses (101501/101502 and 110301/110302). Their last two
     * digits therefore map alike across these two groups.
     */
    public static final int GET_DATAPOINT_LOCAL_SUCCESS = 101500;
    public static final int GET_DATAPOINT_LOCAL_FAIL_FLAG_NOT_SUPPORTED = 101501;
    public static final int GET_DATAPOINT_LOCAL_FAIL_UNAUTHORISED = 101502;

    /**
     * Ticket fetch on the local path has one success and one failure, 101700 and 101701. The cloud
     * counterpart is GET_TICKET_CLOUD_SUCCESS at 202200.
     */
    public static final int GET_TICKET_LOCAL_SUCCESS = 101700;
    public static final int GET_TICKET_LOCAL_FAIL_UNKNOWN_TYPE = 101701;

    /**
     * Probe results jump to 1103xx, past the other local groups, which stop at 1017xx. A range
     * test like code < 102000 to pick out local results misses all three of these.
     */
    public static final int PROBE_LOCAL_SUCCESS = 110300;
    public static final int PROBE_LOCAL_FAIL_FLAG_NOT_SUPPORTED = 110301;
    public static final int PROBE_LOCAL_FAIL_UNAUTHORISED = 110302;

    /**
     * Cloud datapoint writes carry only two failure reasons, a generic FAIL at 200801 and
     * UNAUTHORISED at 200802. Local reasons such as DEVICE_FAULT (101303) and TYPE_ERROR (101304)
     * have no cloud counterpart in this group.
     */
    public static final int SET_DATAPOINT_CLOUD_SUCCESS = 200800;
    public static final int SET_DATAPOINT_CLOUD_FAIL = 200801;
    public static final int SET_DATAPOINT_CLOUD_FAIL_UNAUTHORISED = 200802;



    /**
     * Cloud datapoint reads have a single generic failure at 201001, without the flag and
     * authorisation reasons the local read distinguishes in 1015xx.
     */
    public static final int GET_DATAPOINT_CLOUD_SUCCESS = 201000;
    public static final int GET_DATAPOINT_CLOUD_FAIL = 201001;

    /**
     * This group starts at 201601, not 201600: success ends in 01 and the failures run from 02 to
     * 05. The test code % 100 == 0 gives 201601 % 100 = 1 and would read this success as a
     * failure.
     */
    public static final int SUBSCRIBE_DEVICE_SUCCESS = 201601;
    public static final int SUBSCRIBE_DEVICE_FAIL_DEVICE_INFO_INVAILD = 201602;
    public static final int SUBSCRIBE_DEVICE_FAIL_TICKET_INVAILD = 201603;
    public static final int SUBSCRIBE_DEVICE_FAIL = 201604;
    public static final int SUBSCRIBE_DEVICE_FAIL_DEVICE_MODE_LIMITED = 201605;

    /**
     * The cloud ticket fetch has only a success value. Its local twin is GET_TICKET_LOCAL_SUCCESS
     * at 101700.
     */
    public static final int GET_TICKET_CLOUD_SUCCESS = 202200;
    
    /**
     * Like the subscribe group, subcode requests put success at 203801 and failures from 203802,
     * so a hundreds-based success test does not hold here either.
     */
    public static final int REQUEST_SUBCODE_CLOUD_SUCCESS = 203801;
    public static final int REQUEST_SUBCODE_CLOUD_FAIL_DEVICE_INFO_NOT_EXIST = 203802;
    public static final int REQUEST_SUBCODE_CLOUD_FAIL_DEVICE_NOT_IN_CORP = 203803;
    
    /**
     * Cloud subcode state puts success at 204101, followed by the refuse, decrypt and
     * pairing-limit reasons at 02 to 04. This matches the local send-subcode block 600601 to
     * 600604 digit for digit, so the last two digits line up between those two groups.
     */
    public static final int SUBCODE_STATE_CLOUD_SUCCESS = 204101;
    public static final int SUBCODE_STATE_CLOUD_FAIL_REFUSE = 204102;
    public static final int SUBCODE_STATE_CLOUD_FAIL_DECRYPT = 204103;
    public static final int SUBCODE_STATE_CLOUD_FAIL_REACH_PAIRING_LIMIT = 204104;
    /**
     * The last two reasons skip to 51 and 52. A range check of 204101 <= code <= 204104 covers the
     * shared reasons but leaves out 204151 and 204152.
     */
    public static final int SUBCODE_STATE_CLOUD_FAIL_SERVER_SUBSCRIBE_FAIL = 204151;
    /**
     * DEVICE_MODE_LIMITED also appears in the subscribe group, as 201605, so both values carry
     * this reason.
     */
    public static final int SUBCODE_STATE_CLOUD_FAIL_DEVICE_MODE_LIMITED = 204152;

    /**
     * Task-level outcomes in 3001xx have no success entry. All three values, 300101 to 300103, are
     * non-success outcomes, numbered from 01.
     */
    public static final int TASK_TIMEOUT = 300101;
    public static final int TASK_CANCELED = 300102;
    public static final int TASK_DEPENDENCE_TIMEOUT = 300103;

    /**
     * General SDK errors open the six-digit 4xxxxx range at 400101. Their leading digits collide
     * with the seven-digit ERROR_API_ codes: 400101 / 100 = 4001 and 4001001 / 1000 = 4001. Any
     * grouping by leading digits must check the digit count first.
     */
    public static final int ERROR_UNKNOWN = 400101;
    public static final int ERROR_API_UNKNOWN = 400102;
    public static final int ERROR_OTHER_EXCEPTION = 400103;
    public static final int ERROR_SOCKET_TIMEOUT = 400104;
    public static final int ERROR_OPERATION_NOT_SUPPORTED = 400105;
    public static final int ERROR_NETWORK_EXCEPTION = 400106;


    /**
     * MQTT failures are eight consecutive values from 400201 to 400208. Init and publish failures
     * come in local/cloud pairs (400205/400206 and 400207/400208), so catching every init failure
     * means testing both members of the pair.
     */
    public static final int MQTT_FAIL_CLIENT_PARAMS_NOT_EXIST = 400201;
    public static final int MQTT_FAIL_CLIENT_NOT_EXIST = 400202;
    public static final int MQTT_FAIL_CLIENT_DISCONNECTED = 400203;
    public static final int MQTT_FAIL_CLIENT_INNER_ERROR = 400204;
    public static final int MQTT_FAIL_LOCAL_CLIENT_INIT = 400205;
    public static final int MQTT_FAIL_CLOUD_CLIENT_INIT = 400206;
    public static final int MQTT_FAIL_LOCAL_PUBLISH = 400207;
    public static final int MQTT_FAIL_CLOUD_PUBLISH = 400208;



    /**
     * Protocol failures are sixteen consecutive values from 400301 to 400316. Encrypt and decrypt
     * failures come in pairs, but the order inside a pair varies: 400304 is encrypt then 400305
     * decrypt, yet 400306 is decrypt then 400307 encrypt. Match on names, not on odd or even
     * values.
     */
    public static final int PROTOCOL_VERSION_NOT_SUPPORTED = 400301;
    public static final int PROTOCOL_FAIL_ENCRYPT_SESSION = 400302;
    public static final int PROTOCOL_FAIL_DECRYPT_SESSION = 400303;
    public static final int PROTOCOL_FAIL_ENCRYPT_PAIRING = 400304;
    public static final int PROTOCOL_FAIL_DECRYPT_PAIRING = 400305;
    public static final int PROTOCOL_FAIL_DECRYPT_PAIRING_HANDSHAKE = 400306;
    public static final int PROTOCOL_FAIL_ENCRYPT_PAIRING_HANDSHAKE = 400307;
    public static final int PROTOCOL_FAIL_ENCRYPT_PIN_CODE = 400308;
    public static final int PROTOCOL_FAIL_DECRYPT_PIN_CODE = 400309;
    public static final int PROTOCOL_FAIL_PAIRING_HANDSHAKE_NOT_EXIT = 400310;
    public static final int PROTOCOL_FAIL_PAIRING_NOT_EXIST = 400311;
    public static final int PROTOCOL_FAIL_SESSION_NOT_EXIST = 400312;
    public static final int PROTOCOL_FAIL_CLOUD_CM_CONNECTED = 400313;
    public static final int PROTOCOL_FAIL_CLOUD_CM_DISCONNECTED = 400314;
    public static final int PROTOCOL_FAIL_PACKET_DATA = 400315;
    public static final int PROTOCOL_FAIL_PARSE_DATA = 400316;


    /**
     * The first four device failures alternate local and cloud: 400401/400402 for not connected
     * and 400403/400404 for a closed session, so odd values in that span are local and even ones
     * cloud. 400405 and 400406 sit outside that split.
     */
    public static final int DEVICE_FAIL_LOCAL_NOT_CONNECTED = 400401;
    public static final int DEVICE_FAIL_CLOUD_NOT_CONNECTED = 400402;
    public static final int DEVICE_FAIL_LOCAL_CLOSE_SESSION = 400403;
    public static final int DEVICE_FAIL_CLOUD_CLOSE_SESSION = 400404;
    public static final int DEVICE_FAIL_DEVICE_NOT_EXIST = 400405;
    public static final int DEVICE_FAIL_DEVICE_ID_IS_ZERO = 400406;


    /**
     * There are two user-level codes, 400501 for the cloud path and 400502 for the local path.
     */
    public static final int USER_CLOUD_CM_DISCONNECTED = 400501;
    public static final int USER_LOCAL_DISCONNECTED = 400502;

    /**
     * Parameter failures. 400603 is a narrower missing-input case, so a check on 400602 alone does
     * not match a missing invite code.
     */
    public static final int PARAMS_INVALID = 400601;
    public static final int PARAMS_NOT_EXIST = 400602;
    public static final int PARAMS_INVITE_CODE_NOT_EXIST = 400603;

    /**
     * The only code in the 4007xx group, so 400701 by itself makes up that group.
     */
    public static final int CONFIG_WITHOUT_CROP_ID = 400701;
    
    /**
     * Factory start puts success in block 5001 and its failures in block 5002: 500100 / 100 =
     * 5001, while 500201 / 100 = 5002. Grouping by value / 100 separates this success from its own
     * failures.
     */
    public static final int FACTORY_START_LOCAL_SUCCESS = 500100;

    public static final int FACTORY_START_LOCAL_FAIL_DEVICE_OFFLINE = 500201;

    public static final int FACTORY_START_LOCAL_FAIL_DEVICE_DISABLED = 500202;

    /**
     * The factory finish and RSSI pairs keep the plain layout, success at 00 and one generic
     * failure at 01 (500400/500401, 500600/500601). The finish pair is spelled FACOTRY and the
     * others FACTORY, so a search by name prefix must cover both spellings.
     */
    public static final int FACOTRY_FINISH_LOCAL_SUCCESS = 500400;
    public static final int FACOTRY_FINISH_LOCAL_FAIL = 500401;

    public static final int FACTORY_RSSI_LOCAL_SUCCESS = 500600;
    public static final int FACTORY_RSSI_LOCAL_FAIL = 500601;

    /**
     * The custom factory command has only a success value, 500800.
     */
    public static final int FACTORY_CUSTOM_LOCAL_SUCCESS = 500800;
    
    /**
     * Local subcode sending counts success from 01, like its cloud twin in 2041xx, so 600601 is a
     * success even though 600601 % 100 = 1.
     */
    public static final int SEND_SUBCODE_LOCAL_SUCCESS = 600601;
    public static final int SEND_SUBCODE_LOCAL_FAIL_REFUSE = 600602;
    public static final int SEND_SUBCODE_LOCAL_FAIL_DECRYPT = 600603;
    public static final int SEND_SUBCODE_LOCAL_FAIL_REACH_PAIRING_LIMIT = 600604;

    /**
     * Local subcode state returns to the 00 layout: 600700 is success and 600701 to 600703 are
     * failures. Their names lack FAIL, so a name search for FAIL misses them.
     */
    public static final int SUBCODE_STATE_LOCAL_SUCCESS = 600700;
    public static final int SUBCODE_STATE_LOCAL_SUBCODE_INVALID = 600701;
    public static final int SUBCODE_STATE_LOCAL_SUBCODE_EXPIRED = 600702;
    public static final int SUBCODE_STATE_LOCAL_APP_ID_NOT_MATCH = 600703;

    /**
     * This is the only code in the 1001xxx range. It shares the ERROR_API_PARAM prefix with
     * 4001001 and 4001002 but sits outside their 4001xxx block.
     */
    public static final int ERROR_API_PARAM_NETIO_ERROR = 1001001;

    /**
     * Start of the 4001xxx API errors, numbered upward from 4001001. The values are not all
     * consecutive; for example, 4001039 is followed by 4001041. The number of constants is
     * therefore not the width of the range.
     */
    public static final int ERROR_API_PARAM_VALID_ERROR = 4001001;
    public static final int ERROR_API_PARAM_MUST_NOT_NULL = 4001002;

    public static final int ERROR_API_PHONE_VERIFYCODE_NOT_EXISTS = 4001003;
    public static final int ERROR_API_PHONE_VERIFYCODE_ERROR = 4001004;
    public static final int ERROR_API_REGISTER_PHONE_EXISTS = 4001005;
    public static final int ERROR_API_REGISTER_EMAIL_EXISTS = 4001006;
    public static final int ERROR_API_ACCOUNT_PASSWORD_ERROR = 4001007;
    public static final int ERROR_API_ACCOUNT_VAILD_ERROR = 4001008;
    public static final int ERROR_API_MEMBER_STATUS_ERROR = 4001009;
    public static final int ERROR_API_REFRESH_TOKEN_ERROR = 4001010;
    public static final int ERROR_API_MEMBER_ROLE_TYPE_UNKOWN = 4001011;
    public static final int ERROR_API_MEMBER_INVITE_NOT_ADMIN = 4001012;
    public static final int ERROR_API_CAN_NOT_MODIFY_OTHER_MEMBER_INFO = 4001013;
    public static final int ERROR_API_CAN_NOT_DELETE_YOURSELF = 4001014;
    public static final int ERROR_API_PRODUCT_LINK_TYPE_UNKOWN = 4001015;
    public static final int ERROR_API_CAN_NOT_DELETE_RELEASE_PRODUCT = 4001016;
    public static final int ERROR_API_FIRMWARE_VERSION_EXISTS = 4001017;
    public static final int ERROR_API_DATAPOINT_TYPE_UNKOWN = 4001018;
    public static final int ERROR_API_DATAPOINT_INDEX_EXISTS = 4001019;
    public static final int ERROR_API_CANT_NOT_DELETE_RELEASED_DATAPOINT = 4001020;
    public static final int ERROR_API_DEVICE_MAC_ADDRESS_EXISTS = 4001021;
    public static final int ERROR_API_CAN_NOT_DELETE_ACTIVATED_DEVICE = 4001022;
    public static final int ERROR_API_PROPERTY_KEY_PROTECT = 4001023;
    public static final int ERROR_API_PROPERTY_LIMIT = 4001024;
    public static final int ERROR_API_PROPERTY_ADD_EXISTS = 4001025;
    public static final int ERROR_API_PROPERTY_UPDATE_NOT_EXISTS = 4001026;
    public static final int ERROR_API_PROPERTY_KEY_ERROR = 4001027;
    public static final int ERROR_API_EMAIL_VERIFYCODE_NOT_EXISTS = 4001028;
    public static final int ERROR_API_EMAIL_VERIFYCODE_ERROR = 4001029;
    public static final int ERROR_API_USER_STATUS_ERROR = 4001030;
    public static final int ERROR_API_USER_PHONE_NOT_VAILD = 4001031;
    public static final int ERROR_API_USER_EMAIL_NOT_VAILD = 4001032;
    public static final int ERROR_API_USER_HAS_SUBSCRIBE_DEVICE = 4001033;
    public static final int ERROR_API_USER_HAVE_NO_SUBSCRIBE_DEVICE = 4001034;
    public static final int ERROR_API_UPGRADE_TASK_NAME_EXISTS = 4001035;
    public static final int ERROR_API_UPGRADE_TASK_STATUS_UNKOWN = 4001036;
    public static final int ERROR_API_UPGRADE_TASK_HAVE_STARTING_VERSION = 4001037;
    public static final int ERROR_API_DEVICE_ACTIVE_FAIL = 4001038;
    public static final int ERROR_API_DEVICE_AUTH_FAIL = 4001039;
    public static final int ERROR_API_SUBSCRIBE_AUTHORIZE_CODE_ERROR = 4001041;
    public static final int ERROR_API_EMPOWER_NAME_EXISTS = 4001042;
    public static final int ERROR_API_ALARM_RULE_NAME_EXISTS = 4001043;
    public static final int ERROR_API_DATA_TABLE_NAME_EXISTS = 4001045;
    public static final int ERROR_API_PRODUCT_FIRMWARE_FILE_SIZE_LIMIT = 4001046;
    public static final int ERROR_API_APP_APN_LICENSE_FILE_SIZE_LIMIT = 4001047;
    public static final int ERROR_API_APP_APN_IS_NOT_ENABLE = 4001048;
    public static final int ERROR_API_PRODUCT_CAN_NOT_REGISTER_DEVICE = 4001049;
    public static final int ERROR_API_MAIL_TEMPLATE_EXIST = 4001050;
    public static final int ERROR_API_MAIL_TEPLATE_CONTENT_NOT_EXIST = 4001051;
    public static final int ERROR_API_SMS_IN_TODAY_REACH_LIMIT = 4001052;
    public static final int ERROR_API_DEVICE_IN_LATEST_VERSION = 4001053;
    public static final int ERROR_API_DEVICE_NOT_ONLINE = 4001054;
    public static final int ERROR_API_DEVICE_UPGRADE_FAIL = 4001055;
    public static final int ERROR_API_TEMPLATE_VERIFYING = 4001056;
    public static final int ERROR_API_APPLICATION_TYPE_ERROR = 4001057;
    public static final int ERROR_API_DATA_TABLE_TYPE_ERROR = 4001058;
    public static final int ERROR_API_THIRD_PARTY_USER_VERIFICATION_FAIL = 4001059;
    public static final int ERROR_API_IMAGE_EXCEED_LIMIT = 4001060;
    public static final int ERROR_API_ACCOUNT_PASSWORD_RETRY_LIMIT = 4001061;
    public static final int ERROR_API_CORP_MEMEBER_ACCOUNT_ACTIVITED = 4001062;
    public static final int ERROR_API_USER_MAIL_ACTIVIED = 4001063;
    public static final int ERROR_API_ACCESS_DEVICE_TIMEOUT = 4001064;
    public static final int ERROR_API_WECHAT_LOGIN_AUTHORIZATION_FAIL = 4001065;
    public static final int ERROR_API_WEIBO_LOGIN_AUTHORIZATION_FAIL = 4001066;
    public static final int ERROR_API_GET_QQ_USER_INFO_FAIL = 4001067;
    public static final int ERROR_API_GET_WECAHT_USER_INFO_FAIL = 4001068;
    public static final int ERROR_API_GET_WEIBO_USER_INFO_FAIL = 4001069;
    public static final int ERROR_API_GET_THIRD_PARTY_USER_INFO_FAIL = 4001070;
    public static final int ERROR_API_INVALID_ACCESS_KEY = 4001071;
    public static final int ERROR_API_ACCESS_KEY_ERROR = 4001072;

    public static final int ERROR_API_DEVICE_AUTHORIZED = 4001073;
    public static final int ERROR_API_DEVICE_UNAUTHORIZED = 4001074;
    public static final int ERROR_API_INVALID_FORWARDING_URL = 4001075;
    public static final int ERROR_API_NOT_DEVICE_ADMIN = 4001076;
    public static final int ERROR_API_INVALID_WECHAT_CONFIG_PARAMS = 4001077;
    public static final int ERROR_API_PRODUCTION_AUTHORIZING = 4001078;
    public static final int ERROR_API_ADMINISTRATOR_ACCOUNT_PASSWORD_ERROR = 4001079;
    public static final int ERROR_API_QUOTA_REACH_LIMIT = 4001080;
    public static final int ERROR_API_ACCESS_MAIL_SP_ERROR = 4001081;


    public static final int ERROR_API_CLOUD_TRANSFER_TASK_NOT_EXIST = 4001082;
    public static final int ERROR_API_CLOUD_TRANSFER_TASK_EXIST = 4001083;
    public static final int ERROR_API_CLOUD_TRANSFER_TASK_CANCLED = 4001084;
    public static final int ERROR_API_CLOUD_TRANSFER_TASK_FINISHED = 4001085;
    public static final int ERROR_API_NOT_PC_PRODUCTION_CONNECTED_TYPE = 4001086;
    public static final int ERROR_API_PRODUCTION_DISALLOW_ACTIE = 4001087;
    public static final int ERROR_API_MAIL_DOMALN_NAME_REACH_LIMIT = 4001088;
    public static final int ERROR_API_UNKONW_SNAPSHOT_TYPE = 4001089;
    public static final int ERROR_API_APPLICATION_PLUGIN_TYPE_EXIST = 4001090;
    public static final int ERROR_API_PRODUCTION_PULISHED = 4001091;
    public static final int ERROR_API_APPLICATION_PLUGIN_EXIST = 4001092;
    public static final int ERROR_API_UNKNOW_LABLE_SEARCH_OPERATOR = 4001093;
    public static final int ERROR_API_REGISTER_THIRDPARTY_PHONE_EXISTS = 4001094;
    public static final int ERROR_API_ILLEGAL_URL = 4001095;
    public static final int ERROR_API_REGISTER_THIRDPARTY_EMAIL_EXISTS = 4001096;

    public static final int ERROR_API_DEVICE_AUTHORIZED_CODE_VERIFIED_FAIL = 4001097;
    public static final int ERROR_API_SEND_DEVICE_PROBE_PACKET_FAIL = 4001098;

    public static final int ERROR_API_CUSTOM_USER_ROLE_USING = 4001099;
    public static final int ERROR_API_SPLASHWND_IMG_COUNT_REACH_LIMIT = 4001100;
    public static final int ERROR_API_XFILE_MAX_COUNT = 4001101;
    public static final int ERROR_API_SIMPLE_PASSWORD = 4001102;

    public static final int ERROR_API_QR_CODE_COUNT_EXCEED_LIMIT = 4001103;
    public static final int ERROR_API_UNKNOWN_BROADCAST_MSG_TYPE = 4001104;
    public static final int ERROR_API_UNKNOWN_BROADCAST_MSG_ACTION = 4001105;
    public static final int ERROR_API_UNKNOW_BROADCAST_MSG_DESTINATION = 4001106;

    public static final int ERROR_API_NOT_THIRD_PARTY_USER = 4001107;
    public static final int ERROR_API_USER_PASSWORD_INITIALIZED = 4001108;
    public static final int ERROR_API_THIRD_PARTY_ACCOUNT_BOUND = 4001109;
    public static final int ERROR_API_THIRD_PARTY_ACCOUNT_UNBOUND_FAIL = 4001110;
    public static final int ERROR_API_DEVICE_GEOGRAPHIC_POSITION_NOT_EXIST = 4001111;
    public static final int ERROR_API_UNKNOWN_DEVICE_FIRMWARE_TYPE = 4001112;
    public static final int ERROR_API_UNKNOWN_DEVICE_UPGRADE_TASK_TYPE = 4001113;
    public static final int ERROR_API_DEVICE_ID_NOT_MATCH_ACCESS_TOKEN = 4001114;
    public static final int ERROR_API_UNKNOWN_USER_GENDER = 4001115;
    public static final int ERROR_API_USER_ZONE_SETTING_ERROR = 4001116;

    public static final int ERROR_API_DEALER_DISABLED = 4001117;
    public static final int ERROR_API_KEY_ACCOUNT_DISABLED = 4001118;


    public static final int ERROR_API_PUSH_TASKS_NOT_EXIST = 4001119;
    public static final int ERROR_API_CORP_CLOUD_TRANSFER_TASK_NOT_EXIST = 4001120;
    public static final int ERROR_API_DEVICE_UNACTIVATED = 4001121;

    public static final int ERROR_API_DEVICE_ZONE_SETTING_ERROR = 4001122;

     public static final int ERROR_API_PUSH_TASK_OPENED = 4001123;

    public static final int ERROR_API_USER_PASSWORD_UNINITIALIZED = 4001124;
    public static final int ERROR_API_CUSTOM_THIRD_PARTY_ACCOUNT_BOUND = 4001125;
    public static final int ERROR_API_QQ_ACCOUNT_BOUND = 4001126;
    public static final int ERROR_API_WECHAT_ACCOUNT_BOUND = 4001127;
    public static final int ERROR_API_WEIBO_ACCOUNT_BOUND = 4001128;

    public static final int ERROR_API_UNKNOWN_QR_CODE = 4001129;
    /**
     * Home codes are spread across three blocks. Membership and invitation errors run from here,
     * permission errors sit at 4031014 to 4031017, and not-found errors at 4041035, 4041036,
     * 4041042, 4041052 and 4041053. Home handling draws on all three.
     */
    public static final int ERROR_API_UNKNOWN_HOME_INVITATION = 4001130;
    public static final int ERROR_API_HOME_INVITATION_STATE_ERROR = 4001131;
    public static final int ERROR_API_HOME_SUPER_ADMINISTATER_DISALLOWED_DELETE = 4001132;
    public static final int ERROR_API_HOME_CREATOR_DISALLOWED_EXIT = 4001133;
    public static final int ERROR_API_USER_IN_HOME_MEMBERS_LIST = 4001134;
    public static final int ERROR_API_NOT_HOME_INVITER = 4001134;
    public static final int ERROR_API_USER_IN_OTHER_HOME = 4001135;
    public static final int ERROR_API_HOME_MEMBERS_REACH_LIMIT = 4001136;
    public static final int ERROR_API_UNSTARTED_APPLICATION = 4001137;
    public static final int ERROR_API_UNKNOWN_UPGARDE_TASK_TYPE = 4001138;
    public static final int ERROR_API_DISALLOWED_MULTI_ADMINISTRATOR = 4001139;
    public static final int ERROR_API_DEVICE_NOT_IN_HOME = 4001140;
    public static final int ERROR_API_SCAN_POLICY_CAUSE_SUBSCRIPTION_FAIL = 4001141;
    public static final int ERROR_API_DEVICE_DISALLOW_MODIFIED_IN_FIRWARE_UPGRADE_TASK = 4001142;
    public static final int ERROR_API_UNKNOWN_ACCOUNT_TYPE_RECORDED_BY_DEALER = 4001143;
    public static final int ERROR_API_APPLICATION_UNAUTHORIZED = 4001144;
    public static final int ERROR_API_UNKNOWN_APPLICATION_STATE = 4001145;
    public static final int ERROR_API_NOT_RUNNING_WECHAT_DEVICE_AUTHORIZED_TASK = 4001146;
    public static final int ERROR_API_REPEAT_DEVICE_MAC_SN = 4001147;
    public static final int ERROR_API_DEVICE_SN_EXIST = 4001148;
    public static final int ERROR_API_UNKNOWN_STATISTICAL_GRANULARITY_OF_SNAPSHOT_STATISTICAL_RULES = 4001149;
    public static final int ERROR_API_SNAPSHOT_STATISTICAL_RULES_EXCEED_LIMIT = 4001150;
    public static final int ERROR_API_SNAPSHOT_RULES_NOT_CONTAINS_DATAPOINT = 4001151;
    public static final int ERROR_API_UNKNOWN_SNAPSHOT_STATISTICAL_MODE = 4001152;
    public static final int ERROR_API_ILLEGAL_SMART_CONNECTED_COMMAND = 4001153;
    public static final int ERROR_API_REQUIRE_CAPTCHA = 4001154;
    public static final int ERROR_API_UNKNOWN_CAPTCHA = 4001155;
    public static final int ERROR_API_ERROR_CAPTCHA = 4001156;
    public static final int ERROR_API_SNAPSHOT_STATISTICAL_RULES_NOT_SUPPORTED = 4001157;

    public static final int ERROR_API_UNKNOWN_SORT_TYPE = 4001158;
    public static final int ERROR_API_UNKNOWN_SNAPSHOT_STATISTICAL_RULES = 4001159;
    public static final int ERROR_API_SNAPSHOT_STATISTICAL_RULES_EXIST = 4001160;
    public static final int ERROR_API_INVALID_OAUTH_AUTHORIZED_APPLICATION = 4001161;
    public static final int ERROR_API_INVALID_OAUTH_URL = 4001162;
    public static final int ERROR_API_INVALID_OAUTH_SCOPE_LIST = 4001163;
    public static final int ERROR_API_INVALID_OAUTH_AUTHORIZED_CODE = 4001164;
    public static final int ERROR_API_INVALID_OAUTH_REQUEST_TYPE = 4001165;
    public static final int ERROR_API_OAUTH_AUTHORIZATION_FAIL = 4001166;
    public static final int ERROR_API_UNKNOWN_SNAPSHOT_STATISTICAL_RULES_STATE = 4001167;
    public static final int ERROR_API_INVALID_OAUTH_ACCESS_TOKEN = 4001168;
    public static final int ERROR_API_TWITTER_USER_EXIST = 4001169;
    public static final int ERROR_API_FACEBOOK_USER_EXIST = 4001170;
    public static final int ERROR_API_UNKNOWN_OAUTH_VERSION = 4001171;
    public static final int ERROR_API_UNKNOWN_EXPORT_TASK_STATE = 4001172;
    public static final int ERROR_API_EXPORT_TASK_UNFINISHED = 4001173;
    public static final int ERROR_API_EXPORT_TASK_EXPIRED = 4001174;
    public static final int ERROR_API_UNKNOWN_EXTEND_PROPERTY = 4001175;
    public static final int ERROR_API_SALE_INFOMATION_NOT_EXIST = 4001176;
    public static final int ERROR_API_KEY_ACCOUNT_USER_NAME_EXIST = 4001177;
    public static final int ERROR_API_UNKNOWN_DATAPOINT_SOURCE = 4001178;
    public static final int ERROR_API_DEALER_ACCOUNT_EXIST = 4001179;
    public static final int ERROR_API_UNKNOWN_COMPOSITE_QUERY = 4001180;
    public static final int ERROR_API_ERROR_PHONE_AREA_CODE = 4001181;
    public static final int ERROR_API_UNKNOWN_DEVICE_LOG_TYPE = 4001182;
    public static final int ERROR_API_NOT_APPLICATION_DATAPOINT = 4001183;
    public static final int ERROR_API_NOT_BULETOOTH_CONNECTED_TYPE = 4001184;
    public static final int ERROR_API_THIRD_PARTY_ACCOUNT_URL_VERIFICATION_FAIL = 4001185;

    public static final int ERROR_API_SUB_DEVICE_FUNCTION_CONFIG_NOT_SET = 4001186;
    public static final int ERROR_API_ERROR_SUB_DEVICE_GATEWAY_FUNCTION_CONFIG = 4001187;
    public static final int ERROR_API_UNKNOWN_GATEWAY_FUNCTION_TYPE = 4001188;
    public static final int ERROR_API_UNKNOWN_CONSUMABLES_DATA_TYPE = 4001189;
    public static final int ERROR_API_DEVICE_AUTHORIZED_COUNT_REACH_LIMIT = 4001190;

    public static final int ERROR_API_DEVICE_HOME_EXSIT = 4001191;
    public static final int ERROR_API_CORP_ALIAS_EXIST = 4001192;
    public static final int ERROR_API_VOICE_TEMPLATE_DATAPOINT_COUNT_EXCEED_FIVE = 4001193;
    public static final int ERROR_API_DATAPOINT_VOICE_TEMPLATE_COUNT_EXCEED_THREE = 4001194;
    public static final int ERROR_API_VOICE_TEMPLATE_EXIST = 4001195;
    public static final int ERROR_API_VOICE_TEMPLATE_NOT_EXIST = 4001196;
    public static final int ERROR_API_ILLEGAL_VOICE_TEMPLATE = 4001197;

    public static final int ERROR_API_REPEAT_HOME_ROOM_NAME = 4001198;
    public static final int ERROR_API_REPEAT_HOME_ROOM_ZONE_NAME = 4001199;
    public static final int ERROR_API_HOME_ROOM_COUNT_EXCEED_LIMIT = 4001200;
    public static final int ERROR_API_HOME_ZONE_COUNT_EXCEED_LIMIT = 4001201;
    public static final int ERROR_API_DEVICE_DISALLOW_UNSUBSCRIPTION = 4001202;
    public static final int ERROR_API_DEVICES_NOT_IN_HOME_ROOM = 4001203;

    /**
     * The deprecated share codes, 4001216 and 4001218, lie above every non-deprecated 4001xxx
     * value, the highest of which is 4001203. A range check ending at 4001203 excludes them.
     */
    @Deprecated
    public static final int ERROR_API_SHARE_NOT_PENDING = 4001216;
    @Deprecated
    public static final int ERROR_API_SHARE_NOT_PENDING2 = 4001218;

    /**
     * These four deprecated names carry the same values as the ACCOUNT_BOUND constants at 4001125
     * to 4001128, so comparing a received code with either name gives the same result. A switch
     * can hold only one name from each pair, because Java rejects two case labels with equal
     * values.
     */
    @Deprecated
    public static final int ERROR_API_THIRD_PARTY_OPEN_ID_EXIST_OTHER = 4001125;
    @Deprecated
    public static final int ERROR_API_THIRD_PARTY_OPEN_ID_EXIST_QQ = 4001126;
    @Deprecated
    public static final int ERROR_API_THIRD_PARTY_OPEN_ID_EXIST_WX = 4001127;
    @Deprecated
    public static final int ERROR_API_THIRD_PARTY_OPEN_ID_EXIST_WB = 4001128;

    /**
     * Start of the 4031xxx block, which runs from 4031001 to 4031022 with no gaps. Its names deal
     * with access rights, tokens, shares and home roles.
     */
    public static final int ERROR_API_INVALID_ACCESS = 4031001;
    public static final int ERROR_API_NEED_ACCESS_TOKEN = 4031002;
    public static final int ERROR_API_ACCESS_TOKEN_INVALID = 4031003;
    public static final int ERROR_API_NEED_CORP_API = 4031004;
    public static final int ERROR_API_NEED_CORP_ADMIN_MEMBER = 4031005;
    public static final int ERROR_API_NEED_DATA_PERMISSION = 4031006;
    public static final int ERROR_API_INVALID_ACCESS_PRIVATE_DATA = 4031007;
    public static final int ERROR_API_SHARE_CANCELED = 4031008;
    public static final int ERROR_API_SHARE_ACCEPTED = 4031009;
    public static final int ERROR_API_USER_NOT_SUBSCRIBE_DEVICE = 4031010;
    public static final int ERROR_API_APPLICATION_PLUGIN_VERIFICATION_FAIL = 4031011;
    public static final int ERROR_API_SHARE_INVALID = 4031012;
    public static final int ERROR_API_DEVICE_DISALLOW_SUBSCRIPTION = 4031013;
    public static final int ERROR_API_REQUIRE_HOME_ADMINISTRATOR_RIGHTS = 4031014;
    public static final int ERROR_API_REQUIRE_HOME_CREATOR_RIGHTS_ = 4031015;
    public static final int ERROR_API_HOME_VISTOR_EXPIRED = 4031016;
    public static final int ERROR_API_REQUIRE_HOME_SUPER_ADMINISTRATOR_RIGHTS = 4031017;
    public static final int ERROR_API_INVALID_APPLICATION_PROVIDER_ID_SIGNATURE = 4031018;
    public static final int ERROR_API_OAUTH_TOKEN_NOT_ACCESSIBLE = 4031019;

    public static final int ERROR_API_REQUIRE_KEY_ACCOUNT_ASSIGN_USER_ADMINISTRATOR_RIGHTS = 4031020;
    /**
     * Expired at 4031021 and refresh at 4031022 are separate from ERROR_API_ACCESS_TOKEN_INVALID
     * at 4031003 and ERROR_API_REFRESH_TOKEN_ERROR at 4001010. Token handling that matches one of
     * these four does not catch the others.
     */
    public static final int ERROR_API_ACCESS_TOKEN_EXPIRED = 4031021;
    public static final int ERROR_API_ACCESS_TOKEN_REFRESH = 4031022;
    /**
     * Start of the 4041xxx block, consecutive from 4041001 to 4041053. Most names end in NOT_EXIST
     * or NOT_EXISTS, but some do not, such as SPLASHWND_IMG_EXIST at 4041028 and
     * PRODUCTION_QUOTA_EXCEED_LIMIT at 4041033, so membership in the block does not by itself give
     * the reason.
     */
    public static final int ERROR_API_URL_NOT_FOUND = 4041001;
    public static final int ERROR_API_MEMBER_ACCOUNT_NO_EXISTS = 4041002;
    public static final int ERROR_API_MEMBER_NOT_EXISTS = 4041003;
    public static final int ERROR_API_MEMBER_INVITE_EMAIL_NOT_EXISTS = 4041004;
    public static final int ERROR_API_PRODUCT_NOT_EXISTS = 4041005;
    public static final int ERROR_API_FIRMWARE_NOT_EXISTS = 4041006;
    public static final int ERROR_API_DATAPOINT_NOT_EXISTS = 4041007;
    public static final int ERROR_API_DEVICE_NOT_EXISTS = 4041008;
    public static final int ERROR_API_DEVICE_PROPERTY_NOT_EXISTS = 4041009;
    public static final int ERROR_API_CORP_NOT_EXISTS = 4041010;
    public static final int ERROR_API_USER_NOT_EXISTS = 4041011;
    public static final int ERROR_API_USER_PROPERTY_NOT_EXISTS = 4041012;
    public static final int ERROR_API_UPGRADE_TASK_NOT_EXISTS = 4041013;
    public static final int ERROR_API_EMPOWER_NOT_EXISTS = 4041014;
    public static final int ERROR_API_ALARM_RULE_NOT_EXISTS = 4041015;
    public static final int ERROR_API_DATA_TABLE_NOT_EXISTS = 4041016;
    public static final int ERROR_API_DATA_NOT_EXISTS = 4041017;
    public static final int ERROR_API_SHARE_NOT_EXISTS = 4041018;
    public static final int ERROR_API_CORP_EMAIL_NOT_EXISTS = 4041019;
    public static final int ERROR_API_APP_NOT_EXISTS = 4041020;
    public static final int ERROR_API_PRODUCTION_FORWARDING_RULES_NOT_EXIST = 4041021;
    public static final int ERROR_API_MAIL_TEMPLATE_NOT_EXIST = 4041022;
    public static final int ERROR_API_THIRD_PARTY_USER_AUTHORIZED_URL_NOT_EXIST = 4041023;
    public static final int ERROR_API_ACCESS_KEY_NOT_EXIST = 4041024;
    public static final int ERROR_API_WECHAT_AUTHORIZED_CONFIG_NOT_EXIST = 4041025;
    public static final int ERROR_API_SNAPSHOT_RULES_NOT_EXIST = 4041026;
    public static final int ERROR_API_SPLASHWND_IMG_NOT_EXIST = 4041027;
    public static final int ERROR_API_SPLASHWND_IMG_EXIST = 4041028;
    public static final int ERROR_API_MEMBER_ROLE_NOT_EXIST = 4041029;

    public static final int ERROR_API_DEALER_NOT_EXIST = 4041030;
    public static final int ERROR_API_KEY_ACCOUNT_NOT_EXIST = 4041031;

    public static final int ERROR_API_PUSH_TASK_NOT_EXIST = 4041032;
    public static final int ERROR_API_PRODUCTION_QUOTA_EXCEED_LIMIT = 4041033;
    public static final int ERROR_API_IMPORT_AUTHORIZED_RECORD_NOT_EXIST = 4041034;

    public static final int ERROR_API_HOME_MEMBER_NOT_EXIST = 4041035;
    public static final int ERROR_API_HOME_NOT_EXIST = 4041036;
    public static final int ERROR_API_APPLICATAION_PROVIDER_NOT_EXIST = 4041037;
    public static final int ERROR_API_PUSH_MSG_DISALLOW_DELTE = 4041038;
    public static final int ERROR_API_DEVICE_UNDER_DEALER_NOT_EXIST = 4041039;
    public static final int ERROR_API_SNAPSHOT_STATISTICAL_RULES_NOT_EXIST = 4041040;
    public static final int ERROR_API_AUTHORIZED_RECORD_NOT_EXIST = 4041041;
    public static final int ERROR_API_HOME_INVITED_RECORD_NOT_EXIST = 4041042;
    public static final int ERROR_API_EXPORT_TASK_NOT_EXIST = 4041043;
    public static final int ERROR_API_VIRTUAL_DEVICE_INFO_NOT_EXISTS = 4041044;

    public static final int ERROR_API_KEY_ACCOUNT_USER_NAME_NOT_EXIST = 4041045;
    public static final int ERROR_API_KEY_ACCOUNT_ORGANIZATION_NOT_EXIST = 4041046;

    public static final int ERROR_API_USER_NOT_INVITER = 4041047;

    public static final int ERROR_API_PRODUCTION_EXTEND_PROPERTY_NOT_EXIST = 4041048;
    public static final int ERROR_API_PRODUCTION_SUB_DEVICE_NOT_SUPPORTED = 4041049;
    public static final int ERROR_API_SUPERIOR_DEALER_CODE_NOT_EXIST = 4041050;
    public static final int ERROR_API_CERTIFICATE_NOT_EXIST = 4041051;
    public static final int ERROR_API_HOME_ROOM_NOT_EXIST = 4041052;
    public static final int ERROR_API_HOME_ZONE_NOT_EXIST = 4041053;
    /**
     * The only 5031xxx code and the largest value in the class. Sorting API errors by their
     * leading four digits puts it alone in group 5031.
     */
    public static final int ERROR_API_SERVICE_EXCEPTION = 5031001;

}
