// Stand-in for the host platform's delete service (kd.bos): removes records from the in-memory store.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : Query.heads(entity, filters)) {
            pks.add(obj.getPkValue());
        }
        return Store.delete(entity, pks);
    }

    public static int delete(MainEntityType type, Object[] pks) {
        return Store.delete(type.getName(), Arrays.asList(pks));
    }
}
