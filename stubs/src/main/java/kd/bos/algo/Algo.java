// Stand-in for the host platform's algo engine (kd.bos.algo): keeps cached data sets of the process by id.
package kd.bos.algo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {
    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    public static Algo create(String name) {
        return new Algo();
    }

    /** A builder of a data set with rows of this layout. */
    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CACHE.get(cacheId);
    }

    public static void removeCacheDataSet(String cacheId) {
        CACHE.remove(cacheId);
    }

    /** Keeps a cached data set under its id (used by DataSet.cache). */
    public static void putCacheDataSet(String cacheId, CachedDataSet data) {
        CACHE.put(cacheId, data);
    }
}
