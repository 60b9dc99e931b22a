// Stand-in for the host platform's quantity field property (kd.bos).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QtyProp extends DynamicProperty {

    public QtyProp() {
        setKind("qty");
    }
}
