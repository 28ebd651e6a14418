package cn.aldevia.sdk.v5.model;

import cn.aldevia.sdk.core.model.DataPointValueType;
import cn.aldevia.sdk.core.model.XLinkCoreDataPoint;

public class XLinkDataPoint extends XLinkCoreDataPoint {

    public XLinkDataPoint(int index, int typeIndex) {
        super(index, typeIndex);
    }

    public XLinkDataPoint(int index, DataPointValueType type) {
        super(index, type);
    }

    public XLinkDataPoint(int index, DataPointValueType type, Object value) {
        super(index, type, value);
    }

    public XLinkDataPoint(XLinkCoreDataPoint coreDataPoint) {
        super(coreDataPoint.getIndex(), coreDataPoint.getType(), coreDataPoint.getValue());
    }

    //用模板数据点的信息丰富本数据点的字段属性
    public XLinkDataPoint applyInfo(XLinkDataPoint datapoint) {
        // A BOOL template turns a BYTE value into a boolean: byte 1 becomes true and any other
        // byte becomes false. The current value must be a non-null Byte for the cast and unboxing.
        if (getType() == DataPointValueType.BYTE && datapoint.getType() == DataPointValueType.BOOL) {
            setType(DataPointValueType.BOOL);
            setValue((Byte)getValue() == 1);
        }
        // Only metadata is copied from the template. This point keeps its own index and value, and
        // the method returns this for chaining.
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


}
