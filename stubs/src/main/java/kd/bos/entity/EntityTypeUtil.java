// Stand-in for the host platform's helper that lists an entity's filterable fields (kd.bos): head and entry fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class EntityTypeUtil {
    /** One column per field: fieldName (entry fields as "entry.field") and caption. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        List<Map<String, Object>> cols = new ArrayList<>();
        add(cols, "", type);
        type.getAllEntities().forEach((entry, entryType) -> add(cols, entry + ".", entryType));
        return cols;
    }

    private static void add(List<Map<String, Object>> cols, String prefix, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof EntryProp)) {
                Map<String, Object> col = new LinkedHashMap<>();
                col.put("fieldName", prefix + p.getName());
                col.put("caption", String.valueOf(((DynamicProperty) p).getDisplayName()));
                cols.add(col);
            }
        }
    }
}
