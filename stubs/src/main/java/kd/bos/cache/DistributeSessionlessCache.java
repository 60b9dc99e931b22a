// Stand-in for the host platform's distributed cache (kd.bos): one map for the whole process.
package kd.bos.cache;

import java.util.concurrent.TimeUnit;

public interface DistributeSessionlessCache {
    <T> T get(String key);

    void put(String key, Object value);

    void put(String key, Object value, int timeout, TimeUnit unit);

    void remove(String key);
}
