// Stand-in for the host platform's display of a push result (kd.bos): opens the target bill or prints the report.
package kd.bos.form.operate.botp;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;

public class Push {
    public static void showTargetBill(IFormView view, PushArgs args, ConvertOperationResult result, boolean inCurrentForm) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(args.getTargetEntityNumber());
        p.setPkId(result.getCachePageIds().get(0));
        p.setStatus(OperationStatus.EDIT);
        view.showForm(p);
    }

    public static void showReport(IFormView view, PushArgs args, ConvertOperationResult result) {
        view.showMessage(args.getSourceEntityNumber() + " -> " + args.getTargetEntityNumber() + ": "
                + (result.isSuccess() ? result.getCachePageIds().size() + " records" : result.getMessage()));
    }
}
