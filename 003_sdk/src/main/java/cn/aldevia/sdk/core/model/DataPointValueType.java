/*
 * Value types a data point can carry, unsigned numeric widths included.
 */
package cn.aldevia.sdk.core.model;

public enum DataPointValueType {
    BOOL, BYTE, SHORT, USHORT, INT, UINT, LONG, ULONG, FLOAT, DOUBLE, STRING, BYTE_ARRAY
}
