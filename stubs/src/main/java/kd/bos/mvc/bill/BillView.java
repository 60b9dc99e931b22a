// Stand-in for the host platform's bill view (kd.bos): the view of a bill or base-data form.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormMeta;
import kd.bos.host.FormView;

public class BillView extends FormView {
    public BillView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }
}
