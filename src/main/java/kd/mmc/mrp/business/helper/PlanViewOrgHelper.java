package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * The orgs of the planning org view, and org filters limited to them.
 */
public class PlanViewOrgHelper {
    private static final String PLAN_VIEW_NUMBER = "PlanSchemeDefault";
    private static final String PERM_ITEM_VIEW = "47150e89000000ac";

    private PlanViewOrgHelper() {
    }

    /** Ids of the orgs in the planning org view. */
    public static Set<Long> getOrgIdsByPlanView() {
        // LinkedHashSet keeps the order the view service returns and drops duplicate ids.
        return new LinkedHashSet<>(OrgUnitServiceHelper.getAllOrgByViewNumber(PLAN_VIEW_NUMBER, false));
    }

    /**
     * Offers in the column the enabled orgs of the plan view the user may view the entity in; the default is the
     * current org if offered, else the first, else "0".
     */
    public static void setPlanViewOrgFilter(CommonFilterColumn column, String entityNumber, String appNumber) {
        List<QFilter> filters = new ArrayList<>(3);
        HasPermOrgResult perm = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                BizAppServiceHelp.getAppIdByAppNumber(appNumber), entityNumber, PERM_ITEM_VIEW);
        // Only a user without all-org permission gets an id filter. With all-org permission, the
        // enable and plan-view filters alone limit the list.
        if (!perm.hasAllOrgPerm()) {
            filters.add(new QFilter("id", "in", perm.getHasPermOrgs()));
        }
        filters.add(new QFilter("enable", "=", Boolean.TRUE));
        // Each call loads the plan-view org ids afresh.
        filters.add(new QFilter("id", "in", getOrgIdsByPlanView()));
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org",
                filters.toArray(new QFilter[0]));

        List<ComboItem> items = new ArrayList<>(orgs.size());
        String currentOrg = String.valueOf(RequestContext.get().getOrgId());
        String defaultOrg = "0";
        for (DynamicObject org : orgs.values()) {
            String pk = String.valueOf(org.getPkValue());
            // The first org offered becomes the default, and the current org replaces it wherever
            // it appears. With no org offered, the default stays "0".
            if (items.isEmpty() || pk.equals(currentOrg)) {
                defaultOrg = pk;
            }
            // Each item's value is the org id as text, so the default must be text as well.
            items.add(new ComboItem(new LocaleString(org.getLocaleString("name").toString()), pk));
        }
        column.getComboItems().clear();
        column.setComboItems(items);
        List<Object> defaults = new ArrayList<>(1);
        defaults.add(defaultOrg);
        column.setDefaultValues(defaults);
    }
}
