// Stand-in for the host platform's business data reader (kd.bos): fills base-data references from their "<name>_id" keys.
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.BasedataProp;

public class BusinessDataReader {
    public static void loadRefence(Object[] dataEntitys, IDataEntityType type) {
        for (Object data : dataEntitys) {
            DynamicObject obj = (DynamicObject) data;
            for (IDataEntityProperty p : type.getProperties()) {
                Object id = p instanceof BasedataProp ? obj.get(p.getName() + "_id") : null;
                if (id != null) {
                    obj.set(p.getName(), id);
                }
            }
        }
    }
}
