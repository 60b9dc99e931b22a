/*
 * Default of the purchase-forecast extension: it supplies the mrp_pur_fctdata select list for the
 * entry form and a release service.
 */
package kd.mmc.mrp.mservice.fcast;

import kd.mmc.mrp.mservice.api.fcast.PurForecastReleaseService;

/**
 * Default of the extension point MRP_PUR_FORECAST_EXT_FIELD.
 */
public class PurForecastExtFieldImpl implements IPurForecastExtField {

    /**
     * Entry fields are aliased to flat keys, e.g. entryentity.totalqty becomes totalqty, while the
     * header field caculatelog keeps its name and the entry id is read as entryid.
     */
    private static final String SELECT_FIELDS = "entryentity.id entryid, caculatelog, "
            + "entryentity.material material, entryentity.material.name materialname, entryentity.unit unit, entryentity.org org, "
            + "entryentity.purorg purorg, entryentity.supplier supplier, entryentity.operator operator, "
            + "entryentity.datatype datatype, entryentity.remarks remarks, entryentity.totalqty totalqty, "
            + "entryentity.wasteqty wasteqty, entryentity.ispublished ispublished, entryentity.publisher publisher, "
            + "entryentity.publish_time publish_time, entryentity.issplited issplited, "
            + "entryentity.split_time split_time, entryentity.lastmodifier lastmodifier, "
            + "entryentity.lastdatetime lastdatetime, entryentity.date_qty_tag date_qty_tag";

    @Override
    public String getSelectFields() {
        return SELECT_FIELDS;
    }

    @Override
    public PurForecastReleaseService getPurForecastReleaseService() {
        // A new service is made on every call.
        return new PurForecastReleaseServiceImpl();
    }
}
