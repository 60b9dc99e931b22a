// Stand-in for the host platform's report cache manager (kd.bos): one in-memory report cache.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String, Object> values = new ConcurrentHashMap<>();
    private final IReportCache cache = new IReportCache() {
        @Override
        public void setReportQueryParam(String pageId, ReportQueryParam param) {
            values.put("query/" + pageId, param);
        }

        @Override
        public ReportQueryParam getReportQueryParam(String pageId) {
            return (ReportQueryParam) values.get("query/" + pageId);
        }

        @Override
        public void setReportTaskParam(String pageId, String controlId, ReportTaskParam param) {
            values.put("task/" + pageId + "/" + controlId, param);
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
