// Stand-in for the host platform's data set cache options (kd.bos.algo).
package kd.bos.algo;

import java.util.concurrent.TimeUnit;

public class CacheHint {
    private String cacheId;

    public String getCacheId() {
        return cacheId;
    }

    public void setCacheId(String cacheId) {
        this.cacheId = cacheId;
    }

    public void setTimeout(int timeout, TimeUnit unit) {
    }
}
