// Stand-in for the host platform's drop-down item (kd.bos): a value and its caption.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class ValueMapItem {
    private final Object value;
    private final LocaleString name;

    public ValueMapItem(Object value, LocaleString name) {
        this.value = value;
        this.name = name;
    }

    public Object getValue() {
        return value;
    }

    public LocaleString getName() {
        return name;
    }
}
