/*
 * Static helpers that turn PacketAction objects into bytes and build ParseAction objects from
 * bytes. Encoding sizes a buffer from getPacketLength, then each object writes itself in order.
 * Decoding creates instances by reflection, and each one parses from a shared ByteBuffer, so every
 * call moves on from the same position. The list decoders repeat single-object parsing until a
 * count is reached or the buffer is used up. Underflow is caught only at the byte-array entry
 * points, which turn it into an empty array or null.
 */
package cn.aldevia.sdk.core.java.model;

import cn.aldevia.sdk.common.ByteUtil;
import cn.aldevia.sdk.common.XLog;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ModelActionManager {

    /**
     * The array is sized exactly from getPacketLength and its backing array is returned whole, so
     * an object's reported length must match what its packet method writes. On
     * BufferUnderflowException the stack trace is printed and ByteUtil.EMPTY_BYTES is returned.
     */
    @NotNull
    public static byte[] packetModel2Bytes(
            @NotNull PacketAction packetModel) {
        try {
            ByteBuffer buffer = ByteBuffer.allocate(packetModel.getPacketLength());

            packetModel2Buffer(buffer, packetModel);
            return buffer.array();
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            return ByteUtil.EMPTY_BYTES;
        }
    }

    /**
     * A null model writes nothing and leaves the buffer position where it was.
     */
    public static void packetModel2Buffer(@NotNull ByteBuffer buffer,
                                          @Nullable PacketAction packetModel) {
        if (packetModel != null) {
            packetModel.packet(buffer);
        }
    }

    /**
     * Writes the elements in list order; a null or empty list writes nothing, and null elements
     * are skipped.
     */
    public static void packetModel2Buffer(@NotNull ByteBuffer buffer,
                                          @Nullable List<? extends PacketAction> packetModel) {
        if (packetModel == null || packetModel.size() <= 0) {
            return;
        }

        for (PacketAction model : packetModel) {
            if (model != null) {
                model.packet(buffer);
            }
        }
    }

    /**
     * Array and varargs form of the list overload, with the same skipping of null entries.
     */
    public static void packetModel2Buffer(@NotNull ByteBuffer buffer,
                                          @Nullable PacketAction... packetModel) {
        if (packetModel == null || packetModel.length <= 0) {
            return;
        }

        for (PacketAction model : packetModel) {
            if (model != null) {
                model.packet(buffer);
            }
        }
    }

    /**
     * Wraps the array without copying it. Returns null when parsing runs past the end of the data,
     * logging the class name and the data in hex, and also in every case where parseBuffer returns
     * null.
     */
    @Nullable
    public static <T extends ParseAction> T parseBytes(@NotNull Class<T> modelCls,
                                                       @NotNull byte[] data) {
        try {
            return parseBuffer(modelCls, ByteBuffer.wrap(data));
        } catch (BufferUnderflowException e) {
            e.printStackTrace();
            XLog.e("Model", null, "parse bytes to be model fail: ", modelCls.getSimpleName(),
                    "-->", ByteUtil.bytesToHex(data));
            return null;
        }
    }

    /**
     * Returns null when the buffer has nothing left or the class cannot be instantiated; underflow
     * from parse reaches the caller. The buffer position ends just after the bytes the model
     * consumed.
     */
    @Nullable
    public static <T extends ParseAction> T parseBuffer(@NotNull Class<T> modelCls,
                                                        @NotNull ByteBuffer buffer)
            throws BufferUnderflowException {

        T model = null;

        if (buffer.hasRemaining()) {
            try {
                // Needs an accessible no-argument constructor; otherwise the exception is printed
                // and the method returns null.
                model = modelCls.newInstance();
                model.parse(buffer);
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return model;
    }


    /**
     * Returns null for an empty buffer; otherwise returns a list of models parsed back to back
     * until the buffer is used up.
     */
    @Nullable
    public static <T extends ParseAction> List<T> parseBuffer2List(@NotNull Class<T> entityCls,
                                                                   @NotNull ByteBuffer buffer)
            throws BufferUnderflowException {
        List<T> resultList = null;

        if (buffer.hasRemaining()) {
            resultList = new ArrayList<>();

            // Each model's parse must consume at least one byte, or hasRemaining stays true and
            // this loop never ends. Inside the loop a null result can only come from a failed
            // instantiation, which stops the loop and keeps the elements parsed so far.
            while (buffer.hasRemaining()) {
                T t = parseBuffer(entityCls, buffer);
                if (t == null) {
                    break;
                }
                resultList.add(t);
            }
        }
        return resultList;
    }

    /**
     * Parses at most size models and stops early when the buffer runs out. Null results are
     * dropped, so the list can be shorter than size. Returns null when size is zero or less or the
     * buffer is empty. Example: size 3 with bytes for only two models gives a two-element list.
     */
    @Nullable
    public static <T extends ParseAction> List<T> parseBuffer(@NotNull Class<T> entityCls,
                                                              @NotNull ByteBuffer buffer,
                                                              int size)
            throws BufferUnderflowException {
        List<T> resultList = null;

        if (buffer.hasRemaining() && size > 0) {
            resultList = new ArrayList<>();

            for (int i = 0; i < size && buffer.hasRemaining(); i++) {
                T t = parseBuffer(entityCls, buffer);
                if (t != null) {
                    resultList.add(t);
                }
            }
        }
        return resultList;
    }

    /**
     * Lets a count byte taken straight from a buffer be passed in; it is converted with
     * ByteUtil.byteToInt on a one-byte array before the int overload runs.
     */
    @Nullable
    public static <T extends ParseAction> List<T> parseBuffer(@NotNull Class<T> entityCls,
                                                              @NotNull ByteBuffer buffer,
                                                              byte size) {
        return parseBuffer(entityCls, buffer, ByteUtil.byteToInt(new byte[]{size}));
    }

    /**
     * Sums getPacketLength over the entries, counting null entries as zero; a null or empty
     * argument gives 0. Example: packets of 7 and 11 bytes give 18, the buffer size needed to
     * write both.
     */
    public static int getPacketListLength(PacketAction... list) {
        int totalLength = 0;
        if (list != null && list.length > 0) {
            for (PacketAction packetAction : list) {
                if (packetAction != null) {
                    totalLength += packetAction.getPacketLength();
                }
            }
        }
        return totalLength;
    }

    /**
     * List form of the same sum, with null elements skipped the same way.
     */
    public static int getPacketListLength(List<? extends PacketAction> list) {
        int totalLength = 0;
        if (list != null && list.size() > 0) {
            for (PacketAction packetAction : list) {
                if (packetAction != null) {
                    totalLength += packetAction.getPacketLength();
                }
            }
        }
        return totalLength;
    }
}
