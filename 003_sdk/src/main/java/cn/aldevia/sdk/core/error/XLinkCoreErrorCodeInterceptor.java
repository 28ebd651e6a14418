/*
 * Builds, once at construction, a map from each public static int constant of XLinkErrorCodes to a
 * description whose two fields both hold the constant's name. Lookups then only read that map.
 */
package cn.aldevia.sdk.core.error;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Names the core's error codes: the int constants of XLinkErrorCodes, by their field names.
 */
public class XLinkCoreErrorCodeInterceptor implements ErrorCodeInterceptor {
    private final Map<Integer, XLinkErrorDesc> descs = new HashMap<>();

    public XLinkCoreErrorCodeInterceptor() {
        for (Field field : XLinkErrorCodes.class.getFields()) {
            if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                try {
                    // When two constants share a value, the first field met keeps the entry, and
                    // getFields promises no order.
                    descs.putIfAbsent(field.getInt(null), new XLinkErrorDesc(field.getName(), field.getName()));
                } catch (IllegalAccessException ignored) {
                    // public constants only
                }
            }
        }
    }

    @Nullable
    @Override
    public XLinkErrorDesc getErrorDesc(int errorCode) {
        // An unknown code gives null.
        return descs.get(errorCode);
    }

    @Override
    public boolean containsErrorCode(int errorCode) {
        return descs.containsKey(errorCode);
    }
}
