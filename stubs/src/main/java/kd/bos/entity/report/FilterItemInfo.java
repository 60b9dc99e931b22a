// Stand-in for the host platform's one report filter value (kd.bos).
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo {
    private final String propName;
    private final Object value;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public String getString() {
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        return propName + "=" + getString();
    }
}
