// Stand-in for the host platform's design metadata of an entry grid column (kd.bos).
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.QtyEdit;
import kd.bos.metadata.entity.businessfield.QtyField;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp<Object> {
    private QtyField field;
    private boolean fireUpdEvt;

    public void setField(QtyField field) {
        this.field = field;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        this.fireUpdEvt = fireUpdEvt;
    }

    @Override
    public Control buildRuntimeControl() {
        FieldEdit edit = field != null ? new QtyEdit() : new FieldEdit();
        edit.setKey(getKey());
        return edit;
    }
}
