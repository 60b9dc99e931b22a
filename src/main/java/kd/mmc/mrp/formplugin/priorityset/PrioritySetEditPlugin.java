/*
 * Fills a priority-setting bill opened in add-new mode with the order id, order entry id and bill
 * entity that the caller passes as custom parameters, and reports a successful save back to the
 * caller. A successful save leaves a flag in the page cache. When the form closes, that flag
 * decides whether true is returned to the parent, so the parent hears back only after a save
 * succeeded.
 */
package kd.mmc.mrp.formplugin.priorityset;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 优先级编辑插件
 */
public class PrioritySetEditPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter=this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        // Edit or view opens keep their stored values; only a new bill is prefilled.
        if (!OperationStatus.ADDNEW.equals(formShowParameter.getStatus())) {
            return;
        }

        Map<String, Object> customParams = formShowParameter.getCustomParams();
        if (customParams == null || customParams.isEmpty()) {
            return;
        }

        Object orderid = customParams.get("orderid");
        Object orderentryid = customParams.get("orderentryid");
        Object entityNumber = customParams.get("billentity");
        this.getModel().setValue("orderid", orderid);
        this.getModel().setValue("orderentryid", orderentryid);
        this.getModel().setValue("billentity", entityNumber);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        //保存成功标记为true
        if("save".equals(e.getOperateKey()) && e.getOperationResult().isSuccess()){
            // The page cache outlives this event, so beforeClosed can read the flag later.
            this.getPageCache().put("isSuccess","true");
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e){
        super.beforeClosed(e);
        //关闭时不检查数据变更
        e.setCheckDataChange(false);
        String isSuccess = this.getPageCache().get("isSuccess");
        if("true".equals(isSuccess)){
            this.getView().returnDataToParent(true);
        }
    }

}
