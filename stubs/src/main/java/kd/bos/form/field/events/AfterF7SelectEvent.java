// Stand-in for the host platform's event after records were picked in a base-data picker (kd.bos).
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private final int currentRowIndex;
    private final transient ListSelectedRowCollection rows;

    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection rows) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.rows = rows;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return rows;
    }
}
