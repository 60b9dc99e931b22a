// Stand-in for the host platform's app parameter service (kd.bos): the values of a bos_appparam row (app, org).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class SystemParamServiceHelper {
    /** The parameters of the app in the org: the fields of the bos_appparam row with that app and org. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new HashMap<>();
        for (DynamicObject row : Store.rows("bos_appparam")) {
            if (param.getAppId().equals(row.getString("app")) && Values.toLong(row.get("org")) == param.getOrgId()) {
                for (String name : row.valueNames()) {
                    values.put(name, row.get(name));
                }
            }
        }
        return values;
    }
}
