// Stand-in for the host platform's lock factory (kd.bos): the locks of the process, held by the current user.
package kd.bos.mutex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class MutexFactory {
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    public static DataMutex createDataMutex() {
        return new DataMutex() {
            @Override
            public boolean require(String id, String group, String entity, String op, boolean strict) {
                Map<String, String> info = new LinkedHashMap<>();
                info.put("userid", String.valueOf(RequestContext.get().getCurrUserId()));
                info.put("groupid", group);
                info.put("entitykey", entity);
                info.put("dataobjid", id);
                info.put("opkey", op);
                return LOCKS.putIfAbsent(entity + "/" + id, info) == null;
            }

            @Override
            public void release(String id, String entity, String op) {
                LOCKS.remove(entity + "/" + id);
            }

            @Override
            public Map<String, String> getLockInfo(String id, String group, String entity) {
                Map<String, String> info = LOCKS.get(entity + "/" + id);
                return info == null ? null : new LinkedHashMap<>(info);
            }

            @Override
            public Map<String, Boolean> batchrequire(List<Map<String, Object>> requires) {
                Map<String, Boolean> result = new LinkedHashMap<>();
                for (Map<String, Object> r : requires) {
                    String id = String.valueOf(r.get("dataObjId"));
                    result.put(id, require(id, String.valueOf(r.get("groupId")), String.valueOf(r.get("entityKey")),
                            String.valueOf(r.get("operationKey")), Boolean.TRUE.equals(r.get("isStrict"))));
                }
                return result;
            }

            @Override
            public void batchRelease(List<Map<String, Object>> requires) {
                for (Map<String, Object> r : requires) {
                    release(String.valueOf(r.get("dataObjId")), String.valueOf(r.get("entityKey")),
                            String.valueOf(r.get("operationKey")));
                }
            }

            @Override
            public void close() {
                // locks outlive the handle, as on the platform
            }
        };
    }
}
