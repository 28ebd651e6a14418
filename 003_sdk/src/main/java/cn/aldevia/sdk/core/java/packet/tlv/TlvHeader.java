/*
 * Generic TLV base holding the two-byte command and sub command ids. Its self-typed setters return
 * the subclass type so calls can chain. Subclasses add fields and extend getHeaderLength.
 */
package cn.aldevia.sdk.core.java.packet.tlv;

/**
 * tlv header
 *
 * @param <T> type of self
 */

public abstract class TlvHeader<T extends TlvHeader> {

    public short commandId;
    public short subCommandId;

    public int getHeaderLength() {
        // Two shorts: commandId and subCommandId.
        return 4;
    }

    @SuppressWarnings("unchecked")
    public T self() {
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setCommandId(short commandId) {
        this.commandId = commandId;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setSubCommandId(short subCommandId) {
        this.subCommandId = subCommandId;
        return (T) this;
    }

}
