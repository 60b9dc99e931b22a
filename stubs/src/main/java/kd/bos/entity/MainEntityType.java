// Stand-in for the host platform's main entity type (kd.bos): the head of an entity with its entries, read from metadata JSON.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType implements Cloneable {
    private String dbRouteKey = "mrp";
    private String appId;

    public MainEntityType(String name) {
        super(name);
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entries of the entity, by key, nested entries included. */
    public Map<String, DynamicObjectType> getAllEntities() {
        Map<String, DynamicObjectType> result = new LinkedHashMap<>();
        collectEntries(this, result);
        return result;
    }

    private static void collectEntries(DynamicObjectType type, Map<String, DynamicObjectType> result) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                result.put(p.getName(), item);
                collectEntries(item, result);
            }
        }
    }

    /** Every field of the head and of the entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> result = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                result.put(p.getName(), p);
            }
        }
        for (DynamicObjectType entry : getAllEntities().values()) {
            for (IDataEntityProperty p : entry.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    result.putIfAbsent(p.getName(), p);
                }
            }
        }
        return result;
    }

    /** A field of the head or of any entry, or an entry itself. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (DynamicObjectType entry : getAllEntities().values()) {
            p = entry.getProperty(name);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    public EntryProp getEntryProp(String key) {
        IDataEntityProperty p = findProperty(key);
        return p instanceof EntryProp ? (EntryProp) p : null;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MainEntityType copy = new MainEntityType(name);
        copy.alias = alias;
        copy.displayName = displayName;
        copy.dbRouteKey = dbRouteKey;
        copy.appId = appId;
        copy.primaryKey = primaryKey;
        for (IDataEntityProperty p : properties) {
            if (p instanceof EntryProp) {
                // entry types are copied too, so properties registered on the copy stay on the copy
                DynamicObjectType item = ((EntryProp) p).getDynamicCollectionItemPropertyType();
                EntryType itemCopy = new EntryType(item.getName());
                itemCopy.setAlias(item.getAlias());
                itemCopy.getProperties().addAll(item.getProperties());
                EntryProp entryCopy = new EntryProp(p.getName(), itemCopy);
                entryCopy.setOrdinal(((EntryProp) p).getOrdinal());
                copy.properties.add(entryCopy);
            } else {
                copy.properties.add(p);
            }
        }
        return copy;
    }
}
