/*
 * A list plugin that limits the create-org filter to the organizations of the plan view and keeps
 * the chosen create org in the page cache under "createOrg". When the filter panel is built, each
 * common filter column whose field starts with createorg is restricted by the helper, and its
 * first default value is cached. The F7 lookup for such a field is filtered to the helper's org
 * ids. After a search, a Long create-org id replaces the cached value.
 */
package kd.mmc.mrp.formplugin;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;

public class PlanViewControlBaseDataListPlugin extends AbstractListPlugin {

    /**
     * createorg过滤
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);

        BillList billList = this.getControl("billlistap");
        if(billList != null) {
        	String billEntity = billList.getBillFormId();
        	String appId = this.getView().getFormShowParameter().getAppId();
        	
            List<FilterColumn> list = args.getFilterContainerInitEvent().getCommonFilterColumns();
            for(FilterColumn filterColumn : list){
            	CommonFilterColumn  columnFilter = (CommonFilterColumn) filterColumn;
                if(columnFilter.getFieldName().startsWith("createorg")){
                    // The restriction needs the list's bill entity and the app id; a blank app id
                    // falls back to "mrp".
                    PlanViewOrgHelper.setPlanViewOrgFilter(columnFilter, billEntity, StringUtils.isBlank(appId) ? "mrp" : appId);

                    List<Object> defs = columnFilter.getDefaultValues();
                    // Only the first default value is cached; an empty default list leaves the
                    // cache as it is.
                    if(!defs.isEmpty())
                        this.getPageCache().put("createOrg", String.valueOf(defs.get(0)));
                }
            }
        }

    }

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		super.filterContainerBeforeF7Select(args);
		String field = args.getFieldName();
		if(field != null && field.startsWith("createorg")) {
			Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
			// Only organizations whose id is in the set from the plan view can be chosen in the
			// lookup.
			QFilter orgFilter = new QFilter("id", "in", orgIds);
			args.addCustomQFilter(orgFilter);
		}
	}

	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs e) {
		super.filterContainerAfterSearchClick(e);
		Object filterValue = e.getFilterValue("createorg.id");
		// A filter value that is not a Long leaves the cached create org unchanged.
		if (filterValue instanceof Long)
			getPageCache().put("createOrg", filterValue.toString());
	}
}
