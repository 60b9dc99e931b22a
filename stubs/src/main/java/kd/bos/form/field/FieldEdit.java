// Stand-in for the host platform's field editor (kd.bos): a control bound to a field; remembers must-input.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    public FieldEdit() {
    }

    public FieldEdit(String key) {
        super(key);
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setEntryKey(String entryKey) {
    }

    /** The field this editor shows, from the view's entity. */
    public IDataEntityProperty getProperty() {
        if (view == null) {
            return null;
        }
        MainEntityType type = view.getModel().getDataEntityType();
        return type == null ? null : type.findProperty(key);
    }

    @Override
    public String state() {
        return mustInput ? "mustinput" : null;
    }
}
