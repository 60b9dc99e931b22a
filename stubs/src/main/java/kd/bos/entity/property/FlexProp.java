// Stand-in for the host platform's flex (auxiliary property) field (kd.bos): a value that belongs to a base-data field.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FlexProp extends DynamicProperty {
    private String basePropertyKey;

    public String getBasePropertyKey() {
        return basePropertyKey;
    }
}
