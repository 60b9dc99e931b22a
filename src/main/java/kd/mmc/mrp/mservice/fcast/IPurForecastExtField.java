package kd.mmc.mrp.mservice.fcast;

import kd.mmc.mrp.mservice.api.fcast.PurForecastReleaseService;

/**
 * Extension point MRP_PUR_FORECAST_EXT_FIELD of the purchase forecast: the fields shown and the release service.
 */
public interface IPurForecastExtField {

    /**
     * @return select fields of mrp_pur_fctdata, aliased to the entry form's field keys
     */
    String getSelectFields();

    /**
     * Gives the service that hands released entries to purchasing. The default returns a new
     * instance on each call.
     */
    PurForecastReleaseService getPurForecastReleaseService();
}
