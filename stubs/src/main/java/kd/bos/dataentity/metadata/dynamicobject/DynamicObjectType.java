// Stand-in for the host platform's dynamic entity type (kd.bos): a name, a table and its declared properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    protected DynamicProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
        this.displayName = new LocaleString(name);
        this.primaryKey = new DynamicProperty("id", "FID", "ID", "long");
    }

    @Override
    public String getName() {
        return name;
    }

    /** The table name. */
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String name) {
        return properties.get(name);
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds a property at the end; the ordinal is its place. */
    public synchronized void addProperty(DynamicProperty prop) {
        if (properties.get(prop.getName()) == null) {
            prop.setOrdinal(properties.size());
            properties.add(prop);
        }
    }

    public void registerSimpleProperty(DynamicProperty prop) {
        addProperty(prop);
    }
}
