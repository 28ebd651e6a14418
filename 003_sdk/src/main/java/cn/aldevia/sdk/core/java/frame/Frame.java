/*
 * Base frame model with a type byte and a short length. The self-typed generic lets subclass
 * setters chain. toString builds JSON from appendFields, so a subclass extends the output by
 * overriding appendFields and calling super.
 */
package cn.aldevia.sdk.core.java.frame;

import cn.aldevia.sdk.common.JsonBuilder;

import org.jetbrains.annotations.NotNull;

public abstract class Frame<T extends Frame> {

    public byte frameType;
    public short frameLength;

    public int getHeaderLength() {
        // One type byte plus the two-byte length, the same order ParseManager.parseFrameHeader
        // reads them in.
        return 3;
    }

    @SuppressWarnings("unchecked")
    public T setFrameType(byte frameType) {
        this.frameType = frameType;
        return self();
    }

    @SuppressWarnings("unchecked")
    public T setFrameLength(short frameLength) {
        this.frameLength = frameLength;
        return self();
    }

    @SuppressWarnings("unchecked")
    public T self() {
        return (T)this;
    }

    protected void appendFields(@NotNull JsonBuilder builder) {
        builder.put("frameType", frameType)
                .put("frameLen", frameLength);
    }

    @Override
    public String toString() {
        JsonBuilder builder = new JsonBuilder();
        appendFields(builder);
        return builder.toString();
    }

}
