// Stand-in for the host platform's list view contract (kd.bos): the selected rows and their main orgs.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    List<Long> getSelectedMainOrgIds();

    String getBillFormId();
}
