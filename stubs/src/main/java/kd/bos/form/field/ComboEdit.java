// Stand-in for the host platform's drop-down editor (kd.bos): remembers the items plug-ins set.
package kd.bos.form.field;

import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> items;

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        this.items = items;
    }

    @Override
    public String state() {
        return items == null ? super.state() : state(super.state(), "items=" + items);
    }
}
