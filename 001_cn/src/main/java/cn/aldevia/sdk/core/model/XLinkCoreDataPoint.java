/*
 * Models one device data point and converts it to and from the wire record used by the lower
 * protocol layer: a 1-byte index, a 2-byte flags word holding a 4-bit type index and a 12-bit
 * value length, then the value bytes. Two static tables give the default type index and the fixed
 * value width for each value type, while string and byte-array widths come from the value itself.
 * The constructors pick a type and a zero or null starting value, setValue admits only a boxed
 * value matching that type, and toBytes reads type and value back to build the record. parse goes
 * the other way and takes only the value bytes, after the caller has split off the header.
 * Identity for equals and hashCode is the index alone.
 */
package cn.aldevia.sdk.core.model;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * CoreSDK 中的DataPoint模型，主要负责打包成底层协议需要的格式
 */
public class XLinkCoreDataPoint implements Serializable {
    //默认的typeIndex与type的映射
    private static final Map<DataPointValueType, Integer> sDefaultTypeIndexMap = new HashMap<>();
    //协议中定义的数据长度
    private static final Map<DataPointValueType, Integer> sValueLengthMap = new HashMap<>();
    /**
     * Both toBytes and parse encode text as UTF-8, so lengths in the flags word count bytes, not
     * characters.
     */
    private static final Charset sCharsetUtf8 = Charset.forName("UTF-8");

    static {
        // BOOL and BYTE both map to 0, so a BOOL point goes on the wire with the same type index
        // as a BYTE, and parse turns index 0 back into a BYTE point holding a Byte.
        sDefaultTypeIndexMap.put(DataPointValueType.BOOL, 0);
        sDefaultTypeIndexMap.put(DataPointValueType.BYTE, 0);
        sDefaultTypeIndexMap.put(DataPointValueType.SHORT, 1);
        sDefaultTypeIndexMap.put(DataPointValueType.USHORT, 2);
        sDefaultTypeIndexMap.put(DataPointValueType.INT, 3);
        sDefaultTypeIndexMap.put(DataPointValueType.UINT, 4);
        sDefaultTypeIndexMap.put(DataPointValueType.LONG, 5);
        sDefaultTypeIndexMap.put(DataPointValueType.ULONG, 6);
        sDefaultTypeIndexMap.put(DataPointValueType.FLOAT, 7);
        sDefaultTypeIndexMap.put(DataPointValueType.DOUBLE, 8);
        sDefaultTypeIndexMap.put(DataPointValueType.STRING, 9);
        sDefaultTypeIndexMap.put(DataPointValueType.BYTE_ARRAY, 10);

        // STRING and BYTE_ARRAY have no entry here; resolveValueLen measures their length from the
        // current value instead.
        sValueLengthMap.put(DataPointValueType.BOOL, 1);
        sValueLengthMap.put(DataPointValueType.BYTE, 1);
        sValueLengthMap.put(DataPointValueType.SHORT, 2);
        sValueLengthMap.put(DataPointValueType.USHORT, 2);
        sValueLengthMap.put(DataPointValueType.INT, 4);
        sValueLengthMap.put(DataPointValueType.UINT, 4);
        sValueLengthMap.put(DataPointValueType.LONG, 8);
        sValueLengthMap.put(DataPointValueType.ULONG, 8);
        sValueLengthMap.put(DataPointValueType.FLOAT, 4);
        sValueLengthMap.put(DataPointValueType.DOUBLE, 8);
    }

    /**
     * 数据点index
     */
    private int mIndex;
    /**
     * 数据点类型index
     */
    private int mTypeIndex;
    /**
     * 数据点数据类型
     */
    private DataPointValueType mType;
    /**
     * 数据点数值
     * 会根据type特殊处理，见{@link XLinkCoreDataPoint#setValue}
     */
    private Object mValue;
    /**
     * 数据点名称
     */
    private String mName;
    /**
     * 数据点描述
     */
    private String mDescription;
    /**
     * 数据点符号描述
     */
    private String mSymbol;
    /**
     * 是否作为源数据点
     */
    private boolean mIsCollect;
    /**
     * 最小值
     */
    private long mMin;
    /**
     * 最大值
     */
    private long mMax;
    /**
     * 是否可读
     */
    private boolean mReadable;
    /**
     * 是否可写
     */
    private boolean mWritable;
    /**
     * 数据点id
     */
    private String mId;

    /**
     * Builds a point from a wire type index, as parse does; index 0 yields BYTE, never BOOL.
     */
    public XLinkCoreDataPoint(int index, int typeIndex) {
        mIndex = index;
        mTypeIndex = typeIndex;
        // A typeIndex outside 0 to 10 leaves mType null, and the switch below on a null enum then
        // throws NullPointerException.
        switch (typeIndex) {
            case 0:
                mType = DataPointValueType.BYTE;
                break;
            case 1:
                mType = DataPointValueType.SHORT;
                break;
            case 2:
                mType = DataPointValueType.USHORT;
                break;
            case 3:
                mType = DataPointValueType.INT;
                break;
            case 4:
                mType = DataPointValueType.UINT;
                break;
            case 5:
                mType = DataPointValueType.LONG;
                break;
            case 6:
                mType = DataPointValueType.ULONG;
                break;
            case 7:
                mType = DataPointValueType.FLOAT;
                break;
            case 8:
                mType = DataPointValueType.DOUBLE;
                break;
            case 9:
                mType = DataPointValueType.STRING;
                break;
            case 10:
                mType = DataPointValueType.BYTE_ARRAY;
                break;
        }

        // Numeric types start at a zero boxed in the exact wrapper setValue expects, for example
        // Short for USHORT. STRING and BYTE_ARRAY start null, so they need a value before toBytes,
        // which reads its length.
        switch (mType) {
            case BOOL:
                mValue = Boolean.FALSE;
                break;
            case BYTE:
                mValue = (byte) 0;
                break;
            case SHORT:
                mValue = (short) 0;
                break;
            case USHORT:
                mValue = (short) 0;
                break;
            case INT:
                mValue = 0;
                break;
            case UINT:
                mValue = 0;
                break;
            case LONG:
                mValue = (long) 0;
                break;
            case ULONG:
                mValue = (long) 0;
                break;
            case FLOAT:
                mValue = (float) 0;
                break;
            case DOUBLE:
                mValue = (double) 0;
                break;
            case STRING:
                mValue = null;
                break;
            case BYTE_ARRAY:
                mValue = null;
                break;
        }
    }

    public XLinkCoreDataPoint(int index, DataPointValueType type) {
        mIndex = index;
        mType = type;
        // The type index comes from the default table, so a BOOL point gets 0.
        mTypeIndex = sDefaultTypeIndexMap.get(type);

        switch (mType) {
            case BOOL:
                mValue = Boolean.FALSE;
                break;
            case BYTE:
                mValue = (byte) 0;
                break;
            case SHORT:
                mValue = (short) 0;
                break;
            case USHORT:
                mValue = (short) 0;
                break;
            case INT:
                mValue = 0;
                break;
            case UINT:
                mValue = 0;
                break;
            case LONG:
                mValue = (long) 0;
                break;
            case ULONG:
                mValue = (long) 0;
                break;
            case FLOAT:
                mValue = (float) 0;
                break;
            case DOUBLE:
                mValue = (double) 0;
                break;
            case STRING:
                mValue = null;
                break;
            case BYTE_ARRAY:
                mValue = null;
                break;
        }
    }

    public XLinkCoreDataPoint(int index, DataPointValueType type, Object value) {
        this.mIndex = index;
        this.mType = type;
        this.mTypeIndex = sDefaultTypeIndexMap.get(type);
        // Goes through setValue, so a value of the wrong wrapper class is rejected with
        // ClassCastException during construction.
        setValue(value);
    }

    public int getIndex() {
        return mIndex;
    }

    public int getTypeIndex() {
        return mTypeIndex;
    }

    public DataPointValueType getType() {
        return mType;
    }

    public Object getValue() {
        return mValue;
    }

    /**
     * Only the type changes. mTypeIndex and mValue keep their old contents, so toBytes still
     * writes the old type index and casts the current value to the new type.
     */
    public void setType(DataPointValueType type) {
        this.mType = type;
    }

    /**
     * Checks the runtime class of value against mType with no numeric widening: an Integer given
     * to a SHORT point is rejected, not narrowed. Unsigned types share the signed wrapper of the
     * same width, so UINT holds an Integer whose bits are sent as they are.
     */
    public void setValue(Object value) {
        boolean isSuccess = false;
        switch (mType) {
            case BOOL:
                if (value instanceof Boolean) {
                    mValue = value;
                    isSuccess = true;
                }
                break;
            case BYTE:
                if (value instanceof Byte) {
                    mValue = value;
                    isSuccess = true;
                } else if (value instanceof Boolean) {
                    // BYTE also accepts a Boolean, stored as byte 1 for true and 0 for false.
                    mValue = (boolean) value ? (byte) 1 : (byte) 0;
                    isSuccess = true;
                }
                break;
            case SHORT:
            case USHORT:
                if (value instanceof Short) {
                    mValue = value;
                    isSuccess = true;
                }
                break;
            case INT:
            case UINT:
                if (value instanceof Integer) {
                    mValue = value;
                    isSuccess = true;
                }
                break;
            case LONG:
            case ULONG:
                if (value instanceof Long) {
                    mValue = value;
                    isSuccess = true;
                }
                break;
            case FLOAT:
                if (value instanceof Float) {
                    mValue = value;
                    isSuccess = true;
                }
                break;
            case DOUBLE:
                if (value instanceof Double) {
                    mValue = value;
                    isSuccess = true;
                }
                break;
            case STRING:
                if (value instanceof String) {
                    mValue = value;
                    isSuccess = true;
                }
                break;
            case BYTE_ARRAY:
                if (value instanceof byte[]) {
                    mValue = value;
                    isSuccess = true;
                }
                break;
        }
        // A null value matches no instanceof check, so building this message calls getClass on
        // null and throws NullPointerException instead of ClassCastException.
        if (!isSuccess) {
            throw new ClassCastException("set " + value.getClass().getSimpleName() + " with type " + mType);
        }
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        this.mDescription = description;
    }

    public String getSymbol() {
        return mSymbol;
    }

    public void setSymbol(String symbol) {
        this.mSymbol = symbol;
    }

    public boolean isCollect() {
        return mIsCollect;
    }

    public void setCollect(boolean collect) {
        this.mIsCollect = collect;
    }

    public long getMin() {
        return mMin;
    }

    public void setMin(long min) {
        this.mMin = min;
    }

    public long getMax() {
        return mMax;
    }

    public void setMax(long max) {
        this.mMax = max;
    }

    public boolean isReadable() {
        return mReadable;
    }

    public void setReadable(boolean readable) {
        this.mReadable = readable;
    }

    public boolean isWritable() {
        return mWritable;
    }

    public void setWritable(boolean writable) {
        this.mWritable = writable;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof XLinkCoreDataPoint)) return false;

        XLinkCoreDataPoint that = (XLinkCoreDataPoint) other;

        // Only the index is compared, so two points with the same index but a different type or
        // value are equal; this matches hashCode below.
        return mIndex == that.mIndex;

    }

    @Override
    public int hashCode() {
        return mIndex;
    }

    @Override
    public String toString() {
        return "DataPoint{" +
                "mIndex=" + mIndex +
                ", mTypeIndex=" + mTypeIndex +
                ", mType=" + mType +
                ", mValue=" + mValue +
                '}';
    }

    /**
     * 比较内容是否相同
     * tip:注意其中的String和byte[]比较特殊
     */
    public boolean compareValue(XLinkCoreDataPoint other) {
        // equals checks the index only, so this throws when the indexes differ; the types of the
        // two points are not compared.
        if (!equals(other)) {
            throw new ClassCastException("compare two data point with different type");
        }

        // The switch uses the other point's type, and each branch calls a method on the other
        // point's value, so a null STRING or BYTE_ARRAY value in other throws
        // NullPointerException.
        switch (other.getType()) {
            case BOOL:
            case BYTE:
            case SHORT:
            case USHORT:
            case INT:
            case UINT:
            case LONG:
            case ULONG:
            case FLOAT:
            case DOUBLE:
                // Boxed equals also needs the same wrapper class, so a Short and an Integer both
                // holding 5 are unequal. For FLOAT and DOUBLE it compares bit patterns, so NaN
                // equals NaN while 0.0 and -0.0 differ.
                return other.getValue().equals(getValue());
            case STRING:
                return ((String) other.getValue()).equals(getValue());
            case BYTE_ARRAY:
                // Content comparison is needed here because equals on byte[] compares references.
                return Arrays.equals((byte[]) other.getValue(), (byte[]) getValue());
        }

        throw new ClassCastException("invalid type:" + other.getType());
    }

    /**
     * 序列化为bytes
     * 高四bit为typeIndex，低12bit为valueLen
     * +-----------+----------+-----------+
     * |data id    |flags     |value      |
     * |1Byte      |2Byte     |           |
     * +-----------+----------+-----------+
     */
    public byte[] toBytes() {
        int index = this.getIndex();
        int typeIndex = resolveTypeIndex(this);
        int valueLen = resolveValueLen(this);
        // Worked example for an INT point at index 5: typeIndex is 3, valueLen is 4, flags = (3 <<
        // 12) | 4 = 0x3004, and the buffer is 3 + 4 = 7 bytes. A valueLen above 4095 does not fit
        // in the low 12 bits and carries into the type bits.
        int flags = (typeIndex << 12) | valueLen;
        int bytesLength = 3 + valueLen;

        ByteBuffer buffer = ByteBuffer.allocate(bytesLength);
        // Only the low 8 bits of the index are written, so index 256 goes out as 0.
        buffer.put((byte) index);
        // ByteBuffer defaults to big-endian, so the flags and every multi-byte value below go out
        // high byte first; the INT example starts 05 30 04.
        buffer.putShort((short) flags);

        switch (getType()) {
            case BOOL: {
                // Each cast here unboxes mValue, so the stored object must be the wrapper for the
                // current type, as setValue and the constructors ensure until setType changes the
                // type.
                buffer.put((boolean) getValue() ? (byte) 1 : (byte) 0);
                break;
            }
            case BYTE: {
                buffer.put((byte) getValue());
                break;
            }
            case SHORT:
            case USHORT: {
                buffer.putShort((short) getValue());
                break;
            }
            case INT:
            case UINT: {
                buffer.putInt((int) getValue());
                break;
            }
            case LONG:
            case ULONG: {
                buffer.putLong((long) getValue());
                break;
            }
            case FLOAT: {
                buffer.putFloat((float) getValue());
                break;
            }
            case DOUBLE: {
                buffer.putDouble((double) getValue());
                break;
            }
            case STRING: {
                // The string is encoded again with UTF-8, matching the length counted in
                // resolveValueLen, so the buffer fills exactly.
                buffer.put(((String) getValue()).getBytes(sCharsetUtf8));
                break;
            }
            case BYTE_ARRAY: {
                buffer.put((byte[]) getValue());
                break;
            }
        }

        // The buffer was sized to exactly the header plus the value, so the backing array is the
        // whole record.
        return buffer.array();
    }

    /**
     * 每一个字节的解析 index|flag|value
     * 约定flag的四位表示数据点的typeIndex ，剩余的12位为上报数据点的value的字节数
     */
    public static XLinkCoreDataPoint parse(byte index, int typeIndex, byte[] bytes) {
        // index & 0xFF turns the signed byte back into the range 0 to 255, so a wire index byte
        // 0xC8 becomes 200, not -56.
        XLinkCoreDataPoint point = new XLinkCoreDataPoint(index & 0xFF, typeIndex);

        // bytes must hold only the value, starting at its first byte. Fixed-width types read from
        // position 0 in big-endian order, ignore trailing bytes, and throw
        // BufferUnderflowException when too few bytes are given.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        switch (point.getType()) {
            case BOOL:
                point.mValue = buffer.get() != 0;
                break;
            case BYTE:
                point.mValue = buffer.get();
                break;
            case SHORT:
            case USHORT:
                point.mValue = buffer.getShort();
                break;
            case INT:
            case UINT:
                point.mValue = buffer.getInt();
                break;
            case LONG:
            case ULONG:
                point.mValue = buffer.getLong();
                break;
            case FLOAT:
                point.mValue = buffer.getFloat();
                break;
            case DOUBLE:
                point.mValue = buffer.getDouble();
                break;
            case STRING:
                // The whole array is decoded, so the caller must pass exactly the value length
                // taken from the flags.
                point.mValue = new String(bytes, sCharsetUtf8);
                break;
            case BYTE_ARRAY:
                // The caller's array is stored by reference, so later changes to it show in the
                // point.
                point.mValue = bytes;
                break;
        }

        return point;
    }

    /**
     * 解析typeIndex
     */
    private static int resolveTypeIndex(XLinkCoreDataPoint point) {
        // -1 marks an unset type index and falls back to the default for the current type; any
        // other stored index is written as it is, even after setType.
        if (point.mTypeIndex == -1) {
            return sDefaultTypeIndexMap.get(point.getType());
        } else {
            return point.mTypeIndex;
        }
    }

    /**
     * 解析valueLen
     */
    private static int resolveValueLen(XLinkCoreDataPoint point) {
        if (point.getType() == DataPointValueType.STRING) {
            // Counts UTF-8 bytes, not characters: "温度" is 2 characters but 6 bytes, so valueLen is
            // 6.
            return ((String) point.mValue).getBytes(sCharsetUtf8).length;
        } else if (point.getType() == DataPointValueType.BYTE_ARRAY) {
            return ((byte[]) point.mValue).length;
        } else {
            // Fixed-width types take their width from the table, so DOUBLE gives 8.
            return sValueLengthMap.get(point.getType());
        }
    }
}
