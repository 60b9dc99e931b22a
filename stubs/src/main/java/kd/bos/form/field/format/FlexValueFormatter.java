// Stand-in for the host platform's display of a flex (auxiliary property) value (kd.bos): the value's number or text.
package kd.bos.form.field.format;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatter {
    public String getDisplayValueForReport(DynamicObject data, FlexProp prop, Object basePropertyKey) {
        Object v = data == null ? null : data.get(prop.getName());
        if (v instanceof DynamicObject) {
            Object number = ((DynamicObject) v).get("number");
            return number != null ? number.toString() : String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v == null ? "" : v.toString();
    }
}
