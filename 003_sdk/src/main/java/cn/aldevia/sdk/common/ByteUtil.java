package cn.aldevia.sdk.common;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Byte helpers of the device protocol. Numbers are big-endian; hex text is upper case. A null
 * array counts as empty.
 */
public final class ByteUtil {
    public static final byte[] EMPTY_BYTES = new byte[0];

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtil() {
    }

    public static boolean isEmpty(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }

    public static int getBytesLength(byte[] bytes) {
        return bytes == null ? 0 : bytes.length;
    }

    public static short getBytesLengthForShort(byte[] bytes) {
        return (short) getBytesLength(bytes);
    }

    public static String byteToHex(byte b) {
        return new String(new char[]{HEX[(b >> 4) & 0x0F], HEX[b & 0x0F]});
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(getBytesLength(bytes) * 2);
        for (int i = 0; i < getBytesLength(bytes); i++) {
            builder.append(HEX[(bytes[i] >> 4) & 0x0F]).append(HEX[bytes[i] & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * Either case is read; an odd length is read as if it had a leading 0. A character that is no
     * hex digit throws IllegalArgumentException.
     */
    public static byte[] hexToBytes(String hex) {
        if (hex == null || hex.isEmpty()) {
            return EMPTY_BYTES;
        }
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * The unsigned big-endian value of the first four bytes (fewer if the array is shorter).
     */
    public static int byteToInt(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < Math.min(4, getBytesLength(bytes)); i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }

    /**
     * The big-endian value of the first two bytes (one if the array is shorter; 0 if empty).
     */
    public static short byteToShort(byte[] bytes) {
        int value = 0;
        for (int i = 0; i < Math.min(2, getBytesLength(bytes)); i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return (short) value;
    }

    public static byte[] intToByte(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    public static byte[] shortToByte(short value) {
        return ByteBuffer.allocate(2).putShort(value).array();
    }

    /**
     * Writes the value big-endian into dst at offset.
     */
    public static void shortToByte(byte[] dst, int offset, short value) {
        dst[offset] = (byte) (value >> 8);
        dst[offset + 1] = (byte) value;
    }

    public static int unshortToInt(short value) {
        return value & 0xFFFF;
    }

    public static byte intSubLastByte(int value) {
        return (byte) value;
    }

    public static short intSubLastShort(int value) {
        return (short) value;
    }

    public static int longSubLastInt(long value) {
        return (int) value;
    }

    /**
     * Sets (value true) or clears bit index of b; bit 0 is the lowest.
     */
    public static byte setBit(byte b, int index, boolean value) {
        return (byte) (value ? b | (1 << index) : b & ~(1 << index));
    }

    /**
     * The length bytes from start; a length below 1 gives an empty array.
     */
    public static byte[] sliceByteArray(byte[] bytes, int start, int length) {
        if (length <= 0) {
            return EMPTY_BYTES;
        }
        return Arrays.copyOfRange(bytes, start, start + length);
    }

    public static byte[] digestMD5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes == null ? EMPTY_BYTES : bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the bytes, if any, at the buffer's position.
     */
    public static void putBytes(ByteBuffer buffer, byte[] bytes) {
        if (bytes != null) {
            buffer.put(bytes);
        }
    }

    /**
     * Reads the next length bytes; the length is taken as unsigned.
     */
    public static byte[] getBytes(ByteBuffer buffer, byte length) {
        return getBytes(buffer, length & 0xFF);
    }

    public static byte[] getBytes(ByteBuffer buffer, short length) {
        return getBytes(buffer, length & 0xFFFF);
    }

    public static byte[] getBytes(ByteBuffer buffer, int length) {
        if (length <= 0) {
            return EMPTY_BYTES;
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * Reads all bytes that remain.
     */
    public static byte[] getBytes(ByteBuffer buffer) {
        return getBytes(buffer, buffer.remaining());
    }

    /**
     * Peeks at the next byte without moving the position; 0 when none remains.
     */
    public static byte getByteWithResetIfBufferExist(ByteBuffer buffer) {
        return buffer.hasRemaining() ? buffer.get(buffer.position()) : 0;
    }

    /**
     * Reads a short when two bytes remain, else 0.
     */
    public static short getShortIfBufferExist(ByteBuffer buffer) {
        return buffer.remaining() >= 2 ? buffer.getShort() : 0;
    }
}
