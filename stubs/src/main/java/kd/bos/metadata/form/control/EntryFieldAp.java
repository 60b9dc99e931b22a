// Stand-in for the host platform's design metadata of an entry grid column (kd.bos).
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<Object> {
    private QtyField field;

    public void setField(QtyField field) {
        this.field = field;
    }

    /**
     * This stub ignores the flag, unlike the platform, where it makes a change to the column's
     * value fire its update event at once.
     */
    public void setFireUpdEvt(boolean fireUpdEvt) {
    }

    /** The kind of the column's field, which picks its editor (FormMetadata sets it from the entity). */
    private String kind;

    public void setKind(String kind) {
        this.kind = kind;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit;
        switch (field != null ? "qty" : kind == null ? "" : kind) {
            case "qty":
                edit = new QtyEdit();
                break;
            case "decimal":
                edit = new kd.bos.form.field.DecimalEdit();
                break;
            case "combo":
                edit = new kd.bos.form.field.ComboEdit(getKey());
                break;
            case "basedata":
                edit = new kd.bos.form.field.BasedataEdit(getKey());
                break;
            case "date":
                edit = new kd.bos.form.field.DateEdit(getKey());
                break;
            case "datetime":
                edit = new kd.bos.form.field.DateTimeEdit(getKey());
                break;
            default:
                edit = new FieldEdit();
        }
        edit.setKey(getKey());
        return edit;
    }
}
