/*
 * Shows the "bar_query" toolbar item only for a matching run log. Clicking it opens the
 * "mrp_cps_resultrpt" report in a new main tab, filtered by the current log record.
 */
package kd.mmc.mrp.formplugin;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.report.ReportShowParameter;

public class CPSRunLogEditPlugin extends AbstractListPlugin {

    @Override
    public void afterBindData(EventObject e) {
        // Both tests must pass: operation mode key "mrp_cps_runner" and calculation status "A".
        // Any other combination, including null values, hides the item.
        if("mrp_cps_runner".equals(this.getModel().getValue("operatmodekey"))
                && "A".equals(this.getModel().getValue("calculatestatus"))) {
            this.getView().setVisible(Boolean.TRUE, "bar_query");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_query");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String operateKey = evt.getItemKey();
        if("bar_query".equals(operateKey)) {
            ReportShowParameter rptParam = new ReportShowParameter();
            ReportQueryParam param = new ReportQueryParam();
            // The whole current data entity is handed to the report as the value of the
            // "filter_log" filter item.
            param.getFilter().addFilterItem("filter_log", this.getModel().getDataEntity());
            rptParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            rptParam.setQueryParam(param);
            rptParam.setFormId("mrp_cps_resultrpt");
            this.getView().showForm(rptParam);
        }
    }
}
