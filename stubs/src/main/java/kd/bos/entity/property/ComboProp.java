// Stand-in for the host platform's drop-down field (kd.bos): a value with its listed items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends DynamicProperty {
    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String alias, String caption) {
        super(name, alias, caption, "combo");
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
