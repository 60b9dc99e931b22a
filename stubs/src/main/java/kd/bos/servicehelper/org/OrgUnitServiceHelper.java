// Stand-in for the host platform's org service (kd.bos): org views from bos_org.views, org relations from bos_org_relation.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;

/**
 * An org is in a view when its "views" text lists the view number (comma separated); when no org lists any view,
 * every org is in every view; an org whose "enable" is false or 0 is disabled. A relation row of bos_org_relation
 * (fromorg, toorg, viewtype) links two orgs; when there are none, every org is related to every org. The org itself,
 * when asked for, comes last.
 */
public class OrgUnitServiceHelper {
    public static List<Long> getAllOrgByViewNumber(String viewNumber, boolean includeDisabled) {
        List<Long> all = new ArrayList<>();
        List<Long> inView = new ArrayList<>();
        boolean anyViews = false;
        for (DynamicObject org : Store.rows("bos_org")) {
            boolean offered = includeDisabled || org.get("enable") == null || org.getBoolean("enable");
            if (offered) {
                all.add(Values.toLong(org.getPkValue()));
            }
            String views = org.getString("views");
            if (views != null && !views.trim().isEmpty()) {
                anyViews = true;
                if (offered && Arrays.asList(views.trim().split("\\s*,\\s*")).contains(viewNumber)) {
                    inView.add(Values.toLong(org.getPkValue()));
                }
            }
        }
        return anyViews ? inView : all;
    }

    public static List<Long> getAllToOrg(String fromViewType, String toViewType, long orgId, boolean includeSelf) {
        List<DynamicObject> relations = Store.rows("bos_org_relation");
        List<Long> result = new ArrayList<>();
        if (relations.isEmpty()) {
            for (DynamicObject org : Store.rows("bos_org")) {
                result.add(Values.toLong(org.getPkValue()));
            }
        }
        for (DynamicObject r : relations) {
            String type = r.getString("viewtype");
            if (Values.toLong(r.get("fromorg")) == orgId && (type == null || type.isEmpty() || type.equals(toViewType))
                    && !result.contains(Values.toLong(r.get("toorg")))) {
                result.add(Values.toLong(r.get("toorg")));
            }
        }
        result.remove(Long.valueOf(orgId));
        if (includeSelf) {
            result.add(orgId);
        }
        return result;
    }
}
