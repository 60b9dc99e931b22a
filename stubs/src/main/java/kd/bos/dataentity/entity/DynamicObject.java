// Stand-in for the host platform's record (kd.bos): a schemaless bag of property values; get("a.b") follows references.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DataEntityState state;
    /** A reference that is read from the store on first use: entity number and key. */
    private String refEntity;
    private Object refPk;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this.type = type;
        values.put("id", pk);
    }

    /** A reference to a stored record, loaded from the store when a property other than the key is read. */
    public static DynamicObject reference(String entity, Object pk) {
        DynamicObject ref = new DynamicObject(null);
        ref.refEntity = entity;
        ref.refPk = pk;
        ref.values.put("id", pk);
        return ref;
    }

    /** The entity number of the record this refers to, without loading it. */
    public String referencedEntity() {
        return refEntity != null ? refEntity : type == null ? null : type.getName();
    }

    private void resolve() {
        if (refEntity == null) {
            return;
        }
        String entity = refEntity;
        refEntity = null;
        DynamicObject stored = Store.copyOut(entity, refPk);
        if (stored != null) {
            type = stored.type;
            values.putAll(stored.values);
        } else {
            type = EntityMetadataCache.typeOf(entity);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null && refEntity != null) {
            return EntityMetadataCache.typeOf(refEntity);
        }
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return getDynamicObjectType();
    }

    public DataEntityState getDataEntityState() {
        if (state == null) {
            state = new DataEntityState();
        }
        return state;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public boolean containsProperty(String name) {
        resolve();
        return values.containsKey(name) || (type != null && type.getProperty(name) != null);
    }

    /** The names of the values this record holds, in the order they were set. */
    public java.util.Set<String> valueNames() {
        resolve();
        return values.keySet();
    }

    public Object get(String name) {
        if ("id".equals(name)) {
            return values.get("id");
        }
        resolve();
        int dot = name.indexOf('.');
        if (dot > 0 && !values.containsKey(name)) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        Object value = values.get(name);
        if (value == null && type != null) {
            IDataEntityProperty p = type.getProperty(name);
            if (p instanceof EntryProp) {
                value = new DynamicObjectCollection(((EntryProp) p).getDynamicCollectionItemPropertyType(), this);
                values.put(name, value);
            }
        }
        if (value == null && name.endsWith("_id") && !values.containsKey(name)) {
            // a base-data field's key: "baseunit_id" is the id of the record "baseunit" refers to
            Object ref = values.get(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicObject) {
                value = ((DynamicObject) ref).getPkValue();
            } else if (ref == null && type != null
                    && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
                value = 0L; // an empty reference's id, as the platform gives it
            }
        }
        return value;
    }

    public Object get(int ordinal) {
        resolve();
        return get(type.getProperties().get(ordinal).getName());
    }

    public void set(String name, Object value) {
        resolve();
        if (value instanceof Enum) {
            // a record holds a combo value by its text, never an enum
            value = ((Enum<?>) value).name();
        }
        if (type != null && name.endsWith("_id") && type.getProperty(name) == null
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            // setting "createorg_id" points the base-data field "createorg" at that record
            set(name.substring(0, name.length() - 3), value);
            return;
        }
        if (type != null) {
            IDataEntityProperty p = type.getProperty(name);
            if (p instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
                value = Values.isEmptyId(value) ? null
                        : reference(((BasedataProp) p).getBaseEntityId(), Values.key(value));
            } else if (p == null && !"id".equals(name) && !name.contains(".")) {
                type.addProperty(new DynamicProperty(name, null, name,
                        value instanceof DynamicObjectCollection ? "entry" : "untyped"));
            }
        }
        values.put(name, value);
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return Values.formatDate((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    public long getLong(String name) {
        return Values.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) Values.toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        return Values.toBigDecimal(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(
                type == null ? null : entryType(name), this);
        if (!name.contains(".")) {
            values.put(name, col);
        }
        return col;
    }

    private DynamicObjectType entryType(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof EntryProp) {
            return ((EntryProp) p).getDynamicCollectionItemPropertyType();
        }
        // An undeclared name gets a fresh entry type registered on the record's type here, where
        // the platform's record would refuse a name its type does not declare.
        DynamicObjectType item = new kd.bos.entity.EntryType(name);
        type.addProperty(new EntryProp(name, item));
        return item;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v == null || v instanceof LocaleString) {
            return (LocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        if (refEntity != null) {
            return refEntity + "#" + refPk;
        }
        return (type == null ? "" : type.getName()) + values;
    }
}
