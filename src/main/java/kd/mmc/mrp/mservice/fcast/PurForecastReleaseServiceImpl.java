/*
 * Forwards released purchase-forecast entries to the purchasing service. releaseForecast2pm reads
 * those of the given mrp_pur_fctdata entries that have the publish data type and copies each into
 * a plain map. It then sends the whole list in one dispatched call.
 */
package kd.mmc.mrp.mservice.fcast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.common.enums.DataType;
import kd.mmc.mrp.mservice.api.fcast.PurForecastReleaseService;

/**
 * Sends the release quantities ("发布数量" rows) of the released entries to the purchasing service.
 */
public class PurForecastReleaseServiceImpl implements PurForecastReleaseService {

    /**
     * Unlike the extension's select list, material is read here as its number, not its id.
     */
    private static final String FIELDS = "caculatelog, entryentity.id entryid, entryentity.material.number material, "
            + "entryentity.unit unit, entryentity.org org, entryentity.purorg purorg, entryentity.supplier supplier, "
            + "entryentity.totalqty totalqty, entryentity.date_qty_tag date_qty_tag";

    @Override
    public void releaseForecast2pm(List<Object> entryIds) {
        // Null or empty input returns before any query or dispatch.
        if (entryIds == null || entryIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("entryentity.id", "in", entryIds);
        // Only rows of the publish data type are sent; other entries among the ids are dropped
        // without any message.
        filter.and(new QFilter("entryentity.datatype", "=", DataType.PUBLISH.getValue()));
        List<Map<String, Object>> forecasts = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("mrp_pur_fctdata", FIELDS, filter.toArray())) {
            Map<String, Object> forecast = new HashMap<>(16);
            // The keys are the aliases of FIELDS, so the receiver sees the same names as the
            // select list.
            for (String field : new String[]{"caculatelog", "entryid", "material", "unit", "org", "purorg",
                    "supplier", "totalqty", "date_qty_tag"}) {
                forecast.put(field, row.get(field));
            }
            forecasts.add(forecast);
        }
        // When no entry passes the filter, the purchasing service is not called.
        if (!forecasts.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scmc", "pm", "IPurForecastService", "receiveForecast", forecasts);
        }
    }
}
