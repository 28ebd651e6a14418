/*
 * Contract for objects that write themselves into a ByteBuffer and report their payload size and
 * full encoded size.
 */
package cn.aldevia.sdk.core.java.model;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

/**
 * packet payload 动作的统一模板
 */
public interface PacketAction {
    int getPayloadLength();

    int getPacketLength();

    void packet(@NotNull ByteBuffer buffer);
}
