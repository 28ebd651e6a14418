/*
 * Contract for objects that fill their fields by reading from a ByteBuffer.
 */
package cn.aldevia.sdk.core.java.model;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.NotNull;

public interface ParseAction {

    void parse(@NotNull ByteBuffer buffer);

}
