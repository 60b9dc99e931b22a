// Stand-in for the purchasing module's forecast service (kd.scmc.pm): prints the released forecast rows it receives.
package kd.scmc.pm.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.host.Host;

public class PurForecastServiceImpl {

    /** Receives released purchase-forecast rows (caculatelog, entryid, material, totalqty, date_qty_tag ...). */
    public void receiveForecast(List<Map<String, Object>> forecasts) {
        Host.out("purchasing received " + forecasts.size() + " forecast row(s):");
        for (Map<String, Object> f : forecasts) {
            Host.out("  " + f.get("caculatelog") + " material " + f.get("material") + " total "
                    + f.get("totalqty") + " " + f.get("date_qty_tag"));
        }
    }
}
