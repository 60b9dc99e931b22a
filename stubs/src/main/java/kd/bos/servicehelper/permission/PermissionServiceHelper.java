// Stand-in for the host platform's permission service (kd.bos): answered from store rows of perm_denied and perm_userorg.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * A user has a permission unless a perm_denied row (user, form, permitem, org; a blank field matches all) denies it.
 * A user has the orgs its perm_userorg rows (user, org) name; without such rows, all orgs (an empty list).
 */
public class PermissionServiceHelper {
    public static boolean checkPermission(long userId, String appId, String formId, String permItemId) {
        return !denied(userId, 0L, formId, permItemId);
    }

    /** 1 when the user has the permission in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String formId, String permItemId) {
        return denied(userId, orgId, formId, permItemId) ? 0 : 1;
    }

    private static boolean denied(long userId, long orgId, String formId, String permItemId) {
        for (DynamicObject row : Store.rows("perm_denied")) {
            if (Values.toLong(row.get("user")) == userId && matches(row.get("form"), formId)
                    && matches(row.get("permitem"), permItemId)
                    && (orgId == 0L || Values.isEmptyId(row.get("org")) || Values.toLong(row.get("org")) == orgId)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matches(Object field, String value) {
        return Values.blank(field) || String.valueOf(Values.plain(field)).equals(value);
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String appId, String formId, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject row : Store.rows("perm_userorg")) {
            if (Values.toLong(row.get("user")) == userId) {
                orgs.add(Values.toLong(row.get("org")));
            }
        }
        return new HasPermOrgResult(orgs.isEmpty(), orgs);
    }

    public static void clearAllCache() {
        // permissions are read from the store each time
    }
}
