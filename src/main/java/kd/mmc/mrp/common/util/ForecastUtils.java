package kd.mmc.mrp.common.util;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Run logs, date sets and the cached query of the forecast views.
 */
public class ForecastUtils {

    private static final String ALGO_KEY = ForecastUtils.class.getName();
    private static final String CALC_LOG = "mrp_caculate_log";
    private static final String DEFAULT_FCT_ENTITY = "mrp_pur_fctdata";

    private ForecastUtils() {
    }

    /**
     * Queries the forecast entity of the view (custom param "fctEntityId") into a cached data set whose id the
     * view's page cache keeps under "algoCacheId"; a data set cached before for the view is removed.
     */
    public static CachedDataSet getCachedDataSet(QFilter[] filters, IFormView view, String selectFields) {
        String entity = (String) view.getFormShowParameter().getCustomParam("fctEntityId");
        IPageCache pageCache = view.getPageCache();
        // The view keeps one cached data set at a time: the previous one is removed before a new
        // one is made, so repeated queries do not pile up until their timeout.
        String oldCacheId = pageCache.get("algoCacheId");
        if (oldCacheId != null) {
            Algo.removeCacheDataSet(oldCacheId);
        }
        // A new random id for each query.
        String cacheId = UUID.randomUUID().toString();
        CacheHint hint = new CacheHint();
        hint.setCacheId(cacheId);
        hint.setTimeout(2, TimeUnit.HOURS);
        CachedDataSet cachedDataSet;
        // The source data set is closed once cached; only the cached copy reaches the caller.
        try (DataSet dataSet = ORM.create().queryDataSet(ALGO_KEY,
                StringUtils.isBlank(entity) ? DEFAULT_FCT_ENTITY : entity, selectFields, filters)) {
            cachedDataSet = dataSet.cache(hint);
        }
        // Stored only after caching worked, so the next call for this view removes this data set.
        pageCache.put("algoCacheId", cacheId);
        return cachedDataSet;
    }

    /**
     * @return whether the run log is the latest MRP run (see {@link #getLastRunNumber()})
     */
    public static boolean isLastRunLog(String logNumber) {
        // A blank number is never the latest run; when there is no run, the latest number is null
        // and this is false.
        return StringUtils.isNotBlank(logNumber) && logNumber.equals(getLastRunNumber()[0]);
    }

    /**
     * @return {number, id} of the latest finished, not cleared MRP run that is no simulation; {null, null} if none
     */
    public static Object[] getLastRunNumber() {
        QFilter[] filters = new QFilter[]{
                new QFilter("runtype", "=", "A"),
                new QFilter("calculatestatus", "=", "A"),
                new QFilter("clearstatus", "!=", "B"),
                new QFilter("operatmodekey", "!=", "mrp_simulation")};
        // Sorted by start date descending and limited to one row, so the run started last wins.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(ALGO_KEY, CALC_LOG, "id, number", filters,
                "startdate desc", 1)) {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                return new Object[]{row.getString("number"), row.getLong("id")};
            }
        }
        return new Object[]{null, null};
    }

    /**
     * @return id of the date set of the current org (else of any org), null when there is none
     */
    public static Object getDateSetId() {
        return getDateSetId(RequestContext.get().getOrgId());
    }

    /** The same for the given org. */
    public static Object getDateSetId(long orgId) {
        DynamicObject dateSet = QueryServiceHelper.queryOne("mrp_dateset", "id",
                new QFilter("createorg", "=", orgId).toArray());
        if (dateSet == null) {
            // Falls back to the first date set the unfiltered query returns.
            dateSet = QueryServiceHelper.queryOne("mrp_dateset", "id", new QFilter[0]);
        }
        return dateSet == null ? null : dateSet.get("id");
    }

    /**
     * @return id of the planning org of the run, 0 when the run does not exist
     */
    public static Long getPlanOrgByRunLog(String logNumber) {
        DynamicObject log = QueryServiceHelper.queryOne(CALC_LOG, "createorg",
                new QFilter("number", "=", logNumber).toArray());
        // 0, not null, when no run has that number.
        return log == null ? 0L : log.getLong("createorg");
    }
}
