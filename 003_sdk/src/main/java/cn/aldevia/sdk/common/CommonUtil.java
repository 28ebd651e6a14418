package cn.aldevia.sdk.common;

import java.util.Collection;

public final class CommonUtil {

    private CommonUtil() {
    }

    public static boolean isEmpty(byte[] bytes) {
        return ByteUtil.isEmpty(bytes);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * True when obj's class is cls, a subclass of it or one of its superclasses (a device and its
     * XDevice form compare equal).
     */
    public static boolean isClassEquals(Class<?> cls, Object obj) {
        return obj != null && (cls.isInstance(obj) || obj.getClass().isAssignableFrom(cls));
    }

    /**
     * The class of the first element of a non-empty collection, else null.
     */
    public static Class<?> getCollectionValueType(Object obj) {
        if (obj instanceof Collection && !((Collection<?>) obj).isEmpty()) {
            Object first = ((Collection<?>) obj).iterator().next();
            return first == null ? null : first.getClass();
        }
        return null;
    }

    /**
     * The elements joined with ", ", without brackets.
     */
    public static String dumpObjectArray(Object[] array) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; array != null && i < array.length; i++) {
            if (i > 0) {
                builder.append(", ");
            }
            builder.append(array[i]);
        }
        return builder.toString();
    }
}
