// Stand-in for the host platform's report cache manager (kd.bos): one in-memory report cache.
package kd.bos.entity.report;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportCacheManager {
    private static final ReportCacheManager INSTANCE = new ReportCacheManager();
    private final Map<String, ReportQueryParam> params = new ConcurrentHashMap<>();
    private final IReportCache cache = new IReportCache() {
        @Override
        public void setReportQueryParam(String pageId, ReportQueryParam param) {
            params.put(pageId, param);
        }

        @Override
        public ReportQueryParam getReportQueryParam(String pageId) {
            return params.get(pageId);
        }

        @Override
        public void setReportTaskParam(String pageId, String controlId, ReportTaskParam param) {
            // nothing reads a task parameter back in the stand-in
        }
    };

    public static ReportCacheManager getInstance() {
        return INSTANCE;
    }

    public IReportCache getCache() {
        return cache;
    }
}
