/*
 * When this form is opened as a child to create a range bill, a successful save returns the saved
 * record to the parent and closes the form. The returned map holds the new id and a label made of
 * bill number and org name, so billno R001 in org Plant A gives "R001-Plant A".
 */
package kd.mmc.mrp.formplugin.supdem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class SupDemRangeNewFormPlugin extends AbstractBillPlugIn {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("save".equals(operateKey)) {
            OperationResult result = args.getOperationResult();
            List<Object> successPkIds = result.getSuccessPkIds();
            // If save produced no id, nothing is returned and the form stays open.
            if (!successPkIds.isEmpty()) {
                Map<String, Object> returnMap = new HashMap<>(2);
                returnMap.put("id", successPkIds.get(0));
                DynamicObject org = (DynamicObject)this.getModel().getValue("org");
                returnMap.put("billno", String.format("%s-%s", this.getModel().getValue("billno"), org.getString("name")));
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }
        }
    }
}
