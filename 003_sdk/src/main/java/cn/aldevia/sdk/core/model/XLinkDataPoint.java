/*
 * Extends the core data point with app-side attributes and moves points between raw payload bytes
 * and lists. parseDataPoints cuts a payload into points, each decoded by XLinkCoreDataPoint.parse
 * and tagged with where it came from. applyInfo then copies a template point's attributes onto
 * such a point. packetDataPoints goes the other way by joining each point's own byte encoding, and
 * the static flag tests check single bits of a packet's flag byte.
 */
package cn.aldevia.sdk.core.model;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;


/**
 * The data point model of the whole SDK: the core's byte encoding (XLinkCoreDataPoint) plus the
 * template information and the source (1 local, 2 cloud, 6 cloud push) the app layer reads.
 */
public class XLinkDataPoint extends XLinkCoreDataPoint {
    // flag bits of the packets that carry data points
    private static final int FLAG_DATA_POINTS = 1 << 6;
    /**
     * FLAG_DATA_POINTS is 0x40 and FLAG_TIMESTAMP is 0x08; the cloud template test and the local
     * test below both check the same 0x40 bit.
     */
    private static final int FLAG_TIMESTAMP = 1 << 3;

    private int fromWhere;
    private boolean isSystem;
    private String defaultValue;
    private String expression;
    private int source;
    private String fieldName;
    private UiVisible uiVisible;

    public static class UiVisible {
        public boolean mControl;
        public boolean mState;
    }

    public XLinkDataPoint(int index, int typeIndex) {
        super(index, typeIndex);
    }

    public XLinkDataPoint(int index, DataPointValueType type) {
        super(index, type);
    }

    public XLinkDataPoint(int index, DataPointValueType type, Object value) {
        super(index, type, value);
    }

    /**
     * Only index, type and value are taken from coreDataPoint; template attributes come later
     * through applyInfo.
     */
    public XLinkDataPoint(XLinkCoreDataPoint coreDataPoint) {
        super(coreDataPoint.getIndex(), coreDataPoint.getType(), coreDataPoint.getValue());
    }

    //用模板数据点的信息丰富本数据点的字段属性
    public XLinkDataPoint applyInfo(XLinkDataPoint datapoint) {
        // A template BOOL turns a raw BYTE into a boolean: byte 1 gives true, any other byte (0,
        // 2, -1) gives false; the value must be a non-null Byte or the unboxing throws.
        if (getType() == DataPointValueType.BYTE && datapoint.getType() == DataPointValueType.BOOL) {
            setType(DataPointValueType.BOOL);
            setValue((Byte)getValue() == 1);
        }
        // The remaining attributes are copied field by field from the template, overwriting what
        // this point held; returning this lets a caller chain the call.
        setId(datapoint.getId());
        setName(datapoint.getName());
        setMax(datapoint.getMax());
        setMin(datapoint.getMin());
        setDescription(datapoint.getDescription());
        setSymbol(datapoint.getSymbol());
        setCollect(datapoint.isCollect());
        setReadable(datapoint.isReadable());
        setWritable(datapoint.isWritable());
        return this;
    }

    public void setFromWhere(int fromWhere) { this.fromWhere = fromWhere; }

    public void setIsSystem(boolean isSystem) { this.isSystem = isSystem; }

    public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }

    public void setExpression(String expression) { this.expression = expression; }

    public void setSource(int source) { this.source = source; }

    public void setFieldName(String fieldName) { this.fieldName = fieldName; }

    public void setUiVisible(UiVisible uiVisible) { this.uiVisible = uiVisible; }

    public static boolean hasCloudDpTemplateFlag(byte flags) {
        return (flags & FLAG_DATA_POINTS) != 0;
    }

    public static boolean hasCloudTimestampFlag(byte flags) {
        return (flags & FLAG_TIMESTAMP) != 0;
    }

    public static boolean hasLocalDpFlag(byte flags) {
        return (flags & FLAG_DATA_POINTS) != 0;
    }

    /**
     * Reads points laid out as index:u8, flags:u16 (typeIndex in the high 4 bits, value length in
     * the low 12), value; a truncated point ends the list.
     */
    public static List<XLinkDataPoint> parseDataPoints(byte[] bytes, int fromWhere) {
        List<XLinkDataPoint> points = new ArrayList<>();
        if (bytes == null) {
            return points;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        // Each point needs a 3-byte header, so 1 or 2 trailing bytes are dropped. Example: 01 10
        // 02 AA BB gives index 1, flags 0x1002, typeIndex 1, length 2, value AA BB.
        while (buffer.remaining() >= 3) {
            byte index = buffer.get();
            // The mask undoes sign extension: 0x8002 would read as -32766, while the masked 32770
            // gives flags >>> 12 = typeIndex 8 instead of a huge number.
            int flags = buffer.getShort() & 0xFFFF;
            int len = flags & 0x0FFF;
            if (len > buffer.remaining()) {
                break;
            }
            byte[] value = new byte[len];
            buffer.get(value);
            XLinkDataPoint point = new XLinkDataPoint(XLinkCoreDataPoint.parse(index, flags >>> 12, value));
            point.setFromWhere(fromWhere);
            points.add(point);
        }
        return points;
    }

    public static byte[] packetDataPoints(List<? extends XLinkCoreDataPoint> dataPoints) {
        // Two passes size the buffer exactly: lengths are summed first, then bytes are copied in
        // list order; an empty list gives a zero-length array and a null list throws.
        List<byte[]> parts = new ArrayList<>();
        int length = 0;
        for (XLinkCoreDataPoint point : dataPoints) {
            byte[] part = point.toBytes();
            parts.add(part);
            length += part.length;
        }
        ByteBuffer buffer = ByteBuffer.allocate(length);
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer.array();
    }
}
