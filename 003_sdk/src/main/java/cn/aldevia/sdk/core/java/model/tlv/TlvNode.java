/*
 * Contract for a tree node of TLV data: it holds a typed value, reads and writes itself through a
 * ByteBuffer, reports its sizes and takes child nodes.
 */
package cn.aldevia.sdk.core.java.model.tlv;

import java.nio.ByteBuffer;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public interface TlvNode<T> {

    T getValue();

    void writeTo(@NotNull ByteBuffer buffer) throws Exception;

    void readFrom(@NotNull ByteBuffer buffer) throws Exception;

    int getEncodedLength();

    int getSize();

    void addChildren(@NotNull Collection<TlvNode> nodes);
}
