// Stand-in for the host platform's algo field types (kd.bos.algo): value conversion.
package kd.bos.algo;

import kd.bos.host.Values;

public enum DataType {
    LongType, StringType;

    public static Object convertValue(DataType type, Object value) {
        if (value == null) {
            return null;
        }
        return type == LongType ? (Object) Values.toLong(value) : value.toString();
    }
}
