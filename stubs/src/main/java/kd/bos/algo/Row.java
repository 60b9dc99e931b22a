// Stand-in for the host platform's data set row (kd.bos.algo): values by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.host.Values;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(int index) {
        return (T) values[index];
    }

    public <T> T get(String name) {
        return get(meta.getFieldIndex(name));
    }

    private Object value(Object key) {
        return key instanceof Number ? get(((Number) key).intValue()) : get(String.valueOf(key));
    }

    public Long getLong(Object key) {
        Object v = value(key);
        return v == null ? null : Values.toLong(v);
    }

    public Integer getInteger(Object key) {
        Object v = value(key);
        return v == null ? null : (int) Values.toLong(v);
    }

    public String getString(Object key) {
        Object v = value(key);
        if (v == null) {
            return null;
        }
        return v instanceof Date ? Values.formatDate((Date) v) : v.toString();
    }

    public Date getDate(Object key) {
        return Values.toDate(value(key));
    }

    public BigDecimal getBigDecimal(Object key) {
        Object v = value(key);
        return v == null ? null : Values.toBigDecimal(v);
    }

    public Boolean getBoolean(Object key) {
        Object v = value(key);
        return v == null ? null : Values.toBoolean(v);
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(values);
    }
}
