package kd.mmc.mrp.mservice.api.fcast;

import java.util.List;

/**
 * Hands released purchase-forecast entries to the purchasing side.
 */
public interface PurForecastReleaseService {

    /**
     * @param entryIds ids of the released mrp_pur_fctdata entry rows
     */
    void releaseForecast2pm(List<Object> entryIds);
}
