/*
 * Reads and writes a PairingHandshakeRequestPacket: after the header come a fixed run of msgId,
 * timestamp, a length-prefixed dhP, the one-byte dhG, a length-prefixed pubKey and the one-byte
 * pairingOption. After that come an optional ticket with a one-byte length and an optional pinCode
 * with a two-byte length, gated by hasTicket() and hasPinCode(). Those two checks run after
 * pairingOption has been read on decode, and they are applied identically in decodeInto, encode
 * and encodedSize.
 */
package cn.aldevia.sdk.core.java.model.codec;

import cn.aldevia.sdk.core.java.model.tlv.HeaderCodec;
import cn.aldevia.sdk.core.java.model.local.PairingHandshakeRequestPacket;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class PairingHandshakeRequestCodec {

    public static final PairingHandshakeRequestPacket decode(byte[] bytes) {
        PairingHandshakeRequestPacket bean = new PairingHandshakeRequestPacket();
        decodeInto(bytes, bean);
        return bean;
    }

    public static final int decodeInto(byte[] bytes, PairingHandshakeRequestPacket bean) {
        int position = 0;
        position = HeaderCodec.decodeInto(bytes, bean);
        ByteBuffer buffer = ByteBuffer.wrap(bytes, position, bytes.length - position);
        try {
            bean.msgId = buffer.getShort();
            bean.timestamp = buffer.getInt();
            bean.dhPLen = buffer.getShort();
            // A dhPLen read as a negative short makes newField throw, so decoding stops with dhP
            // and every later field unset.
            bean.dhP = newField(bean.dhPLen);
            if (bean.dhP.length > 0) {
                buffer.get(bean.dhP);
            }
            bean.dhG = buffer.get();
            bean.pubKeyLen = buffer.getShort();
            bean.pubKey = newField(bean.pubKeyLen);
            if (bean.pubKey.length > 0) {
                buffer.get(bean.pubKey);
            }
            bean.pairingOption = buffer.get();
            // The ticket length is one signed byte. Lengths 0 to 127 decode, while a byte of 0x80
            // or above reads as negative and ends decoding in newField.
            if (bean.hasTicket()) {
                bean.ticketLen = buffer.get();
            }
            if (bean.hasTicket()) {
                bean.ticket = newField(bean.ticketLen);
                if (bean.ticket.length > 0) {
                    buffer.get(bean.ticket);
                }
            }
            if (bean.hasPinCode()) {
                // The pin code length is two bytes, unlike the one-byte ticket length, so the two
                // optional blocks cannot share a parser.
                bean.pinCodeLen = buffer.getShort();
            }
            if (bean.hasPinCode()) {
                bean.pinCode = newField(bean.pinCodeLen);
                if (bean.pinCode.length > 0) {
                    buffer.get(bean.pinCode);
                }
            }
        } catch (BufferUnderflowException e) {
        }
        return buffer.position();
    }

    /**
     * Raises BufferUnderflowException for a negative length so decodeInto handles it with the same
     * catch as truncated input.
     */
    private static byte[] newField(int length) {
        if (length < 0) {
            throw new BufferUnderflowException();
        }
        return new byte[length];
    }

    public static final byte[] encode(PairingHandshakeRequestPacket bean) {
        ByteBuffer buffer = ByteBuffer.allocate(encodedSize(bean));
        byte[] headerData = HeaderCodec.encode(bean);
        if (headerData != null) {
            buffer.put(headerData);
        }
        buffer.putShort(bean.msgId);
        buffer.putInt(bean.timestamp);
        buffer.putShort(bean.dhPLen);
        // encodedSize reserves dhPLen bytes here, so a non-empty dhP must be exactly that long. A
        // null or empty one is written as dhPLen zero bytes; pubKey, ticket and pinCode follow the
        // same rule with their own lengths.
        if (bean.dhP != null && bean.dhP.length != 0) {
            buffer.put(bean.dhP);
        }
        else {
            buffer.put(new byte[bean.dhPLen]);
        }
        buffer.put(bean.dhG);
        buffer.putShort(bean.pubKeyLen);
        if (bean.pubKey != null && bean.pubKey.length != 0) {
            buffer.put(bean.pubKey);
        }
        else {
            buffer.put(new byte[bean.pubKeyLen]);
        }
        buffer.put(bean.pairingOption);
        // The ticket length and ticket bytes are written only when hasTicket() is true, which
        // matches the two conditional additions in encodedSize.
        if (bean.hasTicket()) {
            buffer.put(bean.ticketLen);
        }
        if (bean.hasTicket()) {
            if (bean.ticket != null && bean.ticket.length != 0) {
                buffer.put(bean.ticket);
            }
            else {
                buffer.put(new byte[bean.ticketLen]);
            }
        }
        if (bean.hasPinCode()) {
            buffer.putShort(bean.pinCodeLen);
        }
        if (bean.hasPinCode()) {
            if (bean.pinCode != null && bean.pinCode.length != 0) {
                buffer.put(bean.pinCode);
            }
            else {
                buffer.put(new byte[bean.pinCodeLen]);
            }
        }
        return buffer.array();
    }

    public static final int encodedSize(PairingHandshakeRequestPacket bean) {
        int size = 0;
        if (bean.hasTicket()) {
            size += 1;
        }
        if (bean.hasTicket()) {
            size += bean.ticketLen;
        }
        if (bean.hasPinCode()) {
            size += 2;
        }
        if (bean.hasPinCode()) {
            size += bean.pinCodeLen;
        }
        // 8 is msgId 2 + timestamp 4 + dhPLen 2, and the ones are dhG and pairingOption. For
        // example, dhPLen = 16, pubKeyLen = 16 and a 4-byte ticket with no pin give 8 + 16 + 1 + 2
        // + 16 + 1 = 44, plus 1 + 4 for the ticket, so 49 plus the header.
        size += 8 + bean.dhPLen + 1 + 2 + bean.pubKeyLen + 1;
        size += HeaderCodec.encodedLength(bean);
        return size;
    }

}
