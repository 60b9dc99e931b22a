// Stand-in for the host platform's business data service (kd.bos): full records (fresh copies) from the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

/**
 * Each select argument is ignored here, so every load returns whole records, unlike the platform,
 * which fills only the listed fields. The FromCache variants read the store directly, just as the
 * plain loads do.
 */
public final class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String select, QFilter[] filters) {
        return Query.heads(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = Store.copyOut(type.getName(), pk);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Store.copyOut(entity, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String select) {
        return Store.copyOut(entity, pk);
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject loadSingle(String entity, String select, QFilter[] filters) {
        List<DynamicObject> heads = Query.heads(entity, filters);
        return heads.isEmpty() ? null : heads.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.copyOut(entity, pk);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String select) {
        return Store.copyOut(entity, pk);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject obj : Query.heads(entity, filters)) {
            result.put(obj.getPkValue(), obj);
        }
        return result;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, String select, QFilter[] filters) {
        return loadFromCache(entity, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.typeOf(entity));
    }
}
