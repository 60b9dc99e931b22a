// Stand-in for the host platform's field of a dynamic entity (kd.bos): name, column, caption, kind and ordinal.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.ISimpleProperty;

public class DynamicProperty implements ISimpleProperty {
    protected String name;
    protected String alias;
    protected LocaleString displayName;
    protected int ordinal;
    /**
     * The field kind of the metadata file: text, long, integer, decimal, qty, date, datetime, boolean, combo ...;
     * "untyped" for a property that a record got without metadata (its values keep the kind they come with).
     */
    protected String kind = "text";
    private Object defaultValue;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String alias, String caption, String kind) {
        this.name = name;
        this.alias = alias;
        this.displayName = new LocaleString(caption == null ? name : caption);
        if (kind != null) {
            this.kind = kind;
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(Object displayName) {
        this.displayName = displayName instanceof LocaleString ? (LocaleString) displayName
                : new LocaleString(String.valueOf(displayName));
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /** The value a new record starts with ("default" of the metadata file), or null. */
    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Does nothing in this stub. On the platform it marks the property as not stored in the
     * database.
     */
    public void setDbIgnore(boolean dbIgnore) {
    }
}
