// Stand-in for the host platform's change tracking of a record (kd.bos): which properties a user changed.
package kd.bos.dataentity.entity;

import java.util.HashSet;
import java.util.Set;

public class DataEntityState {
    private final Set<String> changed = new HashSet<>();

    public void setBizChanged(Object prop, boolean changed) {
        String name = prop instanceof kd.bos.dataentity.metadata.IDataEntityProperty
                ? ((kd.bos.dataentity.metadata.IDataEntityProperty) prop).getName() : String.valueOf(prop);
        if (changed) {
            this.changed.add(name);
        } else {
            this.changed.remove(name);
        }
    }

    public boolean isBizChanged(String name) {
        return changed.contains(name);
    }
}
