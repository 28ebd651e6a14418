/*
 * Gson serializers and deserializers that turn the SDK's REST enums into bare JSON numbers and
 * back. The generic ValueAdapter does all the work: it caches the enum's constants, writes
 * value(constant) as a number, and on read scans for the first constant whose value equals that
 * number. Each public subclass only binds it to one enum type through a no-arg constructor.
 * SubscribeSourceAdapter and UserSourceAdapter swap the ordinal for getValue(). Where the ordinal
 * is used, inserting, removing or reordering constants shifts the numbers that go over the wire.
 */
package cn.aldevia.restful.json;

import cn.aldevia.restful.XLinkRestfulEnum.*;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes each XLinkRestfulEnum constant as an int and reads it back; an int that no constant has
 * reads as null.
 */
public class ApplicationEnumJsonAdapter {

    static class ValueAdapter<E extends Enum<E>> implements JsonSerializer<E>, JsonDeserializer<E> {
        /**
         * Filled once, in declaration order, so deserialize checks the constants in that order.
         */
        private final E[] constants;

        /**
         * Each subclass passes its own enum class here, and getEnumConstants returns that enum's
         * constants.
         */
        ValueAdapter(Class<E> type) {
            this.constants = type.getEnumConstants();
        }

        /**
         * The int a constant is written as: its ordinal, unless the enum has its own value.
         */
        int value(E constant) {
            // Example: for an enum declared A, B, C, constant B is written as 1.
            return constant.ordinal();
        }

        @Override
        public JsonElement serialize(E src, Type typeOfSrc, JsonSerializationContext context) {
            // The value goes out as a bare JSON number, not the constant's name.
            return new JsonPrimitive(value(src));
        }

        @Override
        public E deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // A quoted number such as "2" also reads as 2, because Gson parses string primitives;
            // other text throws NumberFormatException.
            int v = json.getAsInt();
            // Linear scan that calls the same value method as serialize, so both directions agree.
            // For A, B, C, the number 2 gives C. If two constants report the same getValue, the
            // one declared first wins.
            for (E constant : constants) {
                if (value(constant) == v) {
                    return constant;
                }
            }
            // A number that no constant has gives null, so the field ends up null instead of
            // failing the whole parse.
            return null;
        }
    }

    /**
     * This and each subclass below differ only in the enum class they pass up. The public no-arg
     * constructor lets each one be created by reflection without arguments.
     */
    public static class BroadcastActionTypeAdapter extends ValueAdapter<BroadcastActionType> {
        public BroadcastActionTypeAdapter() {
            super(BroadcastActionType.class);
        }
    }

    public static class BroadcastMessageTypeAdapter extends ValueAdapter<BroadcastMessageType> {
        public BroadcastMessageTypeAdapter() {
            super(BroadcastMessageType.class);
        }
    }

    public static class CreatorTypeAdapter extends ValueAdapter<CreatorType> {
        public CreatorTypeAdapter() {
            super(CreatorType.class);
        }
    }

    public static class DataPointSourceAdapter extends ValueAdapter<DataPointSource> {
        public DataPointSourceAdapter() {
            super(DataPointSource.class);
        }
    }

    public static class DataPointTypeAdapter extends ValueAdapter<DataPointType> {
        public DataPointTypeAdapter() {
            super(DataPointType.class);
        }
    }

    public static class DeviceAuthorityAdapter extends ValueAdapter<DeviceAuthority> {
        public DeviceAuthorityAdapter() {
            super(DeviceAuthority.class);
        }
    }

    public static class DeviceSubscribeRoleAdapter extends ValueAdapter<DeviceSubscribeRole> {
        public DeviceSubscribeRoleAdapter() {
            super(DeviceSubscribeRole.class);
        }
    }

    public static class HomeUserTypeAdapter extends ValueAdapter<HomeUserType> {
        public HomeUserTypeAdapter() {
            super(HomeUserType.class);
        }
    }

    public static class InboxMessageTypeAdapter extends ValueAdapter<InboxMessageType> {
        public InboxMessageTypeAdapter() {
            super(InboxMessageType.class);
        }
    }

    public static class InvitationStatusAdapter extends ValueAdapter<InvitationStatus> {
        public InvitationStatusAdapter() {
            super(InvitationStatus.class);
        }
    }

    public static class InvitationTypeAdapter extends ValueAdapter<InvitationType> {
        public InvitationTypeAdapter() {
            super(InvitationType.class);
        }
    }

    public static class LocalLangAdapter extends ValueAdapter<LocalLang> {
        public LocalLangAdapter() {
            super(LocalLang.class);
        }
    }

    public static class MessageCreatorTypeAdapter extends ValueAdapter<MessageCreatorType> {
        public MessageCreatorTypeAdapter() {
            super(MessageCreatorType.class);
        }
    }

    public static class MessageInformTypeAdapter extends ValueAdapter<MessageInformType> {
        public MessageInformTypeAdapter() {
            super(MessageInformType.class);
        }
    }

    public static class MessageTypeAdapter extends ValueAdapter<MessageType> {
        public MessageTypeAdapter() {
            super(MessageType.class);
        }
    }

    public static class NotifyTypeAdapter extends ValueAdapter<NotifyType> {
        public NotifyTypeAdapter() {
            super(NotifyType.class);
        }
    }

    public static class OauthVersionAdapter extends ValueAdapter<OauthVersion> {
        public OauthVersionAdapter() {
            super(OauthVersion.class);
        }
    }

    public static class OperateSystemAdapter extends ValueAdapter<OperateSystem> {
        public OperateSystemAdapter() {
            super(OperateSystem.class);
        }
    }

    public static class OwerTypeAdapter extends ValueAdapter<OwnerType> {
        public OwerTypeAdapter() {
            super(OwnerType.class);
        }
    }

    public static class PluginRoleAdapter extends ValueAdapter<PluginRole> {
        public PluginRoleAdapter() {
            super(PluginRole.class);
        }
    }

    public static class ShareModeAdapter extends ValueAdapter<ShareMode> {
        public ShareModeAdapter() {
            super(ShareMode.class);
        }
    }

    public static class ShareStatusAdapter extends ValueAdapter<ShareStatus> {
        public ShareStatusAdapter() {
            super(ShareStatus.class);
        }
    }

    public static class SortAdapter extends ValueAdapter<Sort> {
        public SortAdapter() {
            super(Sort.class);
        }
    }

    public static class StatisticFinenessAdapter extends ValueAdapter<StatisticFineness> {
        public StatisticFinenessAdapter() {
            super(StatisticFineness.class);
        }
    }

    public static class StatisticModeAdapter extends ValueAdapter<StatisticMode> {
        public StatisticModeAdapter() {
            super(StatisticMode.class);
        }
    }

    public static class SubscribeSourceAdapter extends ValueAdapter<SubscribeSource> {
        public SubscribeSourceAdapter() {
            super(SubscribeSource.class);
        }

        /**
         * Uses getValue() instead of the ordinal, so the wire number does not depend on
         * declaration order. deserialize calls this same method, so reads match on getValue() too.
         */
        @Override
        int value(SubscribeSource constant) {
            return constant.getValue();
        }
    }

    public static class UserSourceAdapter extends ValueAdapter<UserSource> {
        public UserSourceAdapter() {
            super(UserSource.class);
        }

        /**
         * Like SubscribeSourceAdapter, this uses getValue() in both directions.
         */
        @Override
        int value(UserSource constant) {
            return constant.getValue();
        }
    }

    public static class UserStatusAdapter extends ValueAdapter<UserStatus> {
        public UserStatusAdapter() {
            super(UserStatus.class);
        }
    }
}
