// Stand-in for the host platform's data lock (kd.bos): locks on records by entity and key, in memory.
package kd.bos.mutex;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface DataMutex extends AutoCloseable {
    boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict);

    void release(String dataObjId, String entityKey, String operationKey);

    /** The lock on the record (userid, groupid, entitykey, dataobjid, opkey), or null when it is free. */
    Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey);

    Map<String, Boolean> batchrequire(List<Map<String, Object>> requires);

    void batchRelease(List<Map<String, Object>> requires);

    @Override
    void close() throws IOException;
}
