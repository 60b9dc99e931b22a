/*
 * Limits the organization filters on the simulation bill list to the organizations the plan view
 * allows. When the filter panel is built, each common filter column whose field name starts with
 * org is handed to PlanViewOrgHelper with the bill's entity number. When an F7 opens on a filter
 * field containing org, it gets an id-in filter over the plan view's org ids.
 */
package kd.mmc.mrp.formplugin.simulationplan;

import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msplan.mrp.business.helper.PlanViewOrgHelper;

/**
 * 列表过滤组织根据计划视图过滤
 */
public class SimulationBillListPlugin extends AbstractListPlugin {

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The entity number is read before the super call and passed to the helper for each org
        // column.
        String entityNumber = getEntityNumber();
        super.filterContainerInit(args);
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn column = (CommonFilterColumn)filterColumn;
            // Matching uses a prefix here but a substring in filterContainerBeforeF7Select, so the
            // two hooks can select different fields.
            if (column.getFieldName().startsWith("org")) {
                // 组织过滤字段按计划视图限定可选组织
                PlanViewOrgHelper.setPlanViewOrgFilter(column, entityNumber, "mrp");
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        if (field != null && field.contains("org")) {
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            QFilter orgFilter = new QFilter("id", "in", orgIds);
            args.addCustomQFilter(orgFilter);
        }
    }

    /**
     * Takes the bill form id from the list show parameter and falls back to mrp_simulation when it
     * is blank.
     */
    private String getEntityNumber() {
        ListShowParameter listShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
        String billFormId = listShowParameter.getBillFormId();
        if (StringUtils.isBlank(billFormId)) {
            billFormId = "mrp_simulation";
        }
        return billFormId;
    }
}
