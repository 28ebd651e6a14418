package cn.aldevia.restful;

/**
 * Enums of the REST API. On the wire each is an int: getValue() where the enum has one, else the
 * ordinal (see json.ApplicationEnumJsonAdapter).
 */
public class XLinkRestfulEnum {

    public enum BroadcastActionType {
    }

    public enum BroadcastMessageType {
    }

    public enum CreatorType {
    }

    public enum DataPointSource {
        UNKNOWN
    }

    public enum DataPointType {
        BOOLEAN, BYTE, SHORT, INT, FLOAT, STRING, BYTE_ARRAY, U_SHORT, U_INT
    }

    public enum DeviceAuthority {
    }

    public enum DeviceSubscribeRole {
    }

    public enum HomeUserType {
    }

    public enum InboxMessageType {
    }

    public enum InvitationStatus {
    }

    public enum InvitationType {
    }

    public enum LocalLang {
    }

    public enum MessageCreatorType {
    }

    public enum MessageInformType {
    }

    public enum MessageType {
    }

    public enum NotifyType {
    }

    public enum OauthVersion {
    }

    public enum OperateSystem {
    }

    public enum OwnerType {
    }

    public enum PluginRole {
    }

    public enum ShareMode {
    }

    public enum ShareStatus {
    }

    public enum Sort {
    }

    public enum StatisticFineness {
    }

    public enum StatisticMode {
    }

    /**
     * How a device came to the user's list; 0 (no constant) is a plain subscription.
     */
    public enum SubscribeSource {
        USER_SHARE(1), HOME_FAMILY(2);

        private final int value;

        SubscribeSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The platform a third-party user signs in with.
     */
    public enum UserSource {
        OTHER(0);

        private final int value;

        UserSource(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UserStatus {
    }
}
