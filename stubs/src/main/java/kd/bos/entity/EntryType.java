// Stand-in for the host platform's entry (detail rows) type (kd.bos).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryType extends DynamicObjectType {

    public EntryType(String name) {
        super(name);
        this.primaryKey = new DynamicProperty("id", "FENTRYID", "ID", "long");
    }
}
