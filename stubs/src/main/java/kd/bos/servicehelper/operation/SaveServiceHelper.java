// Stand-in for the host platform's save service (kd.bos): writes records into the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objs) {
        Object[] pks = new Object[objs.length];
        for (int i = 0; i < objs.length; i++) {
            if (objs[i].getDynamicObjectType() instanceof kd.bos.entity.EntryType) {
                // an entry row saved on its own updates its row in the entry table
                Store.saveEntryRow(objs[i]);
                pks[i] = objs[i].getPkValue();
            } else {
                pks[i] = Store.save(objs[i]);
            }
        }
        return pks;
    }

    public static void update(DynamicObject obj) {
        Store.save(obj);
    }

    public static void update(DynamicObject[] objs) {
        save(objs);
    }
}
