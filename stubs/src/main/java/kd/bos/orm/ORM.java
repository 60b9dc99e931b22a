// Stand-in for the host platform's ORM (kd.bos): new records, ids, saving and querying the in-memory store.
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.typeOf(entity));
    }

    public Long genLongId(String entity) {
        return Store.newId();
    }

    public long[] genLongIds(MainEntityType type, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.newId();
        }
        return ids;
    }

    public Object save(DynamicObject obj) {
        return Store.save(obj);
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters) {
        return queryDataSet(algoKey, entity, select, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy,
            int top) {
        return Query.dataSet(Query.keys(entity, select), Query.rows(entity, select, filters, orderBy, top));
    }

    public DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy,
            int top, Object distinct) {
        return queryDataSet(algoKey, entity, select, filters, orderBy, top);
    }

    /** The first matching record, whole but for the entry rows that fail the filters. */
    public DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        // The select list is ignored here, so the whole record comes back, unlike the platform,
        // which loads only the selected fields.
        java.util.List<DynamicObject> heads = Query.heads(entity, filters);
        if (heads.isEmpty()) {
            return null;
        }
        Query.keepPassingRows(heads.get(0), filters);
        return heads.get(0);
    }

    public int count(String algoKey, String entity, QFilter[] filters) {
        return Query.heads(entity, filters).size();
    }
}
