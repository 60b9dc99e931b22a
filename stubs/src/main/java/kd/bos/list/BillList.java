// Stand-in for the host platform's list grid (kd.bos): the rows of its list view and their selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    public BillList(String key) {
        super(key);
    }

    private ListView list() {
        return (ListView) view;
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = list().getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        list().putSelectedRows(rows);
    }

    public void refresh() {
        list().refreshRows();
    }
}
