/*
 * Static, stateless helpers that other SDK code calls to test, compare and default strings, and to
 * turn UTF-8 bytes into text and back; getBytes and bytesToIp rely on ByteUtil for the empty array
 * and the array length.
 */
package cn.aldevia.sdk.common;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * String helpers; text and bytes convert as UTF-8, and a null string counts as empty.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * A null array gives false, but a zero-length array gives true, since the loop then finds no
     * empty member.
     */
    public static boolean isAllNotEmpty(String... strs) {
        if (strs == null) {
            return false;
        }
        for (String str : strs) {
            if (isEmpty(str)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Null-safe: two nulls are equal, and a null and a non-null string are not.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String wrapEmptyString(String str) {
        return str == null ? "" : str;
    }

    public static byte[] getBytes(String str) {
        return str == null ? ByteUtil.EMPTY_BYTES : str.getBytes(StandardCharsets.UTF_8);
    }

    public static String getStringEmptyDefault(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The text of length bytes from offset, cut at the end of the array.
     */
    public static String getStringEmptyDefault(byte[] bytes, int offset, short length) {
        // Bytes past the array end are dropped: with 10 bytes, offset 6 and length 8, min(8, 10 -
        // 6) decodes 4 bytes. A zero or negative length, or an offset at or past the end, gives
        // empty text.
        if (bytes == null || offset >= bytes.length || length <= 0) {
            return "";
        }
        return new String(bytes, offset, Math.min(length, bytes.length - offset), StandardCharsets.UTF_8);
    }

    public static String beautifulArray(String[] array) {
        return Arrays.toString(array);
    }

    /**
     * The dotted form of a raw IPv4 address.
     */
    public static String bytesToIp(byte[] address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < ByteUtil.getBytesLength(address); i++) {
            if (i > 0) {
                builder.append('.');
            }
            // Masking with 0xFF prints each byte unsigned, so the byte -64 appears as 192.
            builder.append(address[i] & 0xFF);
        }
        return builder.toString();
    }
}
