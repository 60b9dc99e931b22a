// Stand-in for the purchasing module's forecast service (kd.scmc.pm): keeps the released forecast rows as pm_purforecast records.
package kd.scmc.pm.mservice;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PurForecastServiceImpl {

    /**
     * Receives released purchase-forecast rows (caculatelog, entryid, material, totalqty, date_qty_tag ...): one
     * pm_purforecast record per forecast entry row (srcentryid); a row released again replaces its record.
     */
    public void receiveForecast(List<Map<String, Object>> forecasts) {
        Map<Object, Object> idOfEntry = new HashMap<>();
        for (DynamicObject old : Store.rows("pm_purforecast")) {
            idOfEntry.put(old.get("srcentryid"), old.getPkValue());
        }
        Host.out("purchasing received " + forecasts.size() + " forecast row(s):");
        for (Map<String, Object> f : forecasts) {
            DynamicObject forecast = BusinessDataServiceHelper.newDynamicObject("pm_purforecast");
            forecast.set("id", idOfEntry.get(f.get("entryid")));
            for (Map.Entry<String, Object> field : f.entrySet()) {
                forecast.set("entryid".equals(field.getKey()) ? "srcentryid" : field.getKey(), field.getValue());
            }
            Host.out("  pm_purforecast " + Store.save(forecast) + ": " + f.get("caculatelog") + " material "
                    + f.get("material") + " total " + f.get("totalqty") + " " + f.get("date_qty_tag"));
        }
    }
}
