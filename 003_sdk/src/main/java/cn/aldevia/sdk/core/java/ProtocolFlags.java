/*
 * Two distinct single-bit protocol flag values, normal and encrypted.
 */
package cn.aldevia.sdk.core.java;

/**
 * Define protocol flag
 */

public class ProtocolFlags {

    public static final byte FLAG_NORMAL = 0x01;
    public static final byte FLAG_ENCRYPTED = 0x02;

}
