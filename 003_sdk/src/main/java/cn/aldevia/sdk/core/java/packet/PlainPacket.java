package cn.aldevia.sdk.core.java.packet;

/**
 * this class indicate network data format
 */
public class PlainPacket extends BasePacket {
}
