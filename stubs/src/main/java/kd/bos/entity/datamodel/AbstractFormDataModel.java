// Stand-in for the host platform's form data model (kd.bos): the record of a view and its entry rows, firing field events.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Values;

public class AbstractFormDataModel implements IDataModel {
    private MainEntityType type;
    private DynamicObject data;
    private List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** Entry of fields not declared in the metadata, learned when they are set on a row. */
    private final Map<String, String> fieldEntry = new HashMap<>();
    private String lastEntry;
    private int initLevel;

    public AbstractFormDataModel(MainEntityType type) {
        this.type = type;
    }

    public void setPlugins(List<AbstractFormPlugin> plugins) {
        this.plugins = plugins;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    /** A new record: status fields start as 'A' (saved). */
    public void createNewData() {
        data = new DynamicObject(type);
        setDefaults(data, type);
        for (String status : new String[] {"billstatus", "status"}) {
            if (type.getProperty(status) != null) {
                data.set(status, "A");
            }
        }
        if (type.getProperty("org") instanceof kd.bos.entity.property.BasedataProp) {
            // a bill's main org starts as the current user's org
            data.set("org", kd.bos.context.RequestContext.get().getOrgId());
        }
        currentRows.clear();
    }

    /** Sets each field of the type that declares a default and holds no value to it (new and loaded records). */
    public static void setDefaults(DynamicObject target, DynamicObjectType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).getDefaultValue() != null
                    && !target.valueNames().contains(p.getName())) {
                target.set(p.getName(), convert(p, ((DynamicProperty) p).getDefaultValue()));
            }
        }
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The includeEntry flag is ignored here, and the same whole record, entries included, always
     * comes back; the platform uses the flag to decide whether entry data is included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    /** The entry a field belongs to, or null for a head field. */
    public String entryOf(String key) {
        if (type.getProperty(key) != null) {
            return null;
        }
        for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
            if (e.getValue().getProperty(key) != null) {
                return e.getKey();
            }
        }
        if (key.endsWith("_id") && !fieldEntry.containsKey(key)) {
            // a base-data field's key ("unit_id") lies where the field lies
            String field = key.substring(0, key.length() - 3);
            for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
                if (e.getValue().getProperty(field) != null) {
                    return e.getKey();
                }
            }
        }
        return fieldEntry.get(key);
    }

    private boolean isEntry(String key) {
        return type.getAllEntities().containsKey(key) || data.get(key) instanceof DynamicObjectCollection;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        lastEntry = entry;
        for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
            IDataEntityProperty p = e.getValue().getProperty(entry);
            if (p instanceof EntryProp) {
                DynamicObject parent = getEntryRowEntity(e.getKey(), Math.max(0, getEntryCurrentRowIndex(e.getKey())));
                if (parent != null) {
                    return parent.getDynamicObjectCollection(entry);
                }
            }
        }
        return data.getDynamicObjectCollection(entry);
    }

    private DynamicObject rowOf(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        if (isEntry(key)) {
            return getEntryEntity(key);
        }
        String entry = entryOf(key);
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject row = rowOf(entry, getEntryCurrentRowIndex(entry));
        return row == null ? null : row.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = entryOf(key);
        if (entry == null && lastEntry != null && type.getProperty(key) == null && !data.valueNames().contains(key)) {
            entry = lastEntry;
        }
        if (entry == null) {
            return data.get(key);
        }
        DynamicObject r = rowOf(entry, row);
        return r == null ? null : r.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            set(data, key, value, 0);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry));
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = entryOf(key);
        if (entry == null && type.getProperty(key) == null && lastEntry != null) {
            entry = lastEntry;
            fieldEntry.put(key, entry);
        }
        if (entry == null) {
            set(data, key, value, 0);
            return;
        }
        DynamicObject r = rowOf(entry, row);
        if (r == null) {
            throw new IndexOutOfBoundsException(entry + " has no row " + row);
        }
        set(r, key, value, row);
    }

    private void set(DynamicObject target, String key, Object value, int row) {
        Object old = target.get(key);
        target.set(key, convert(target.getDynamicObjectType().getProperty(key), value));
        Object now = target.get(key);
        if (initLevel > 0 || Values.eq(old, now)) {
            return;
        }
        PropertyChangedArgs args = new PropertyChangedArgs(target.getDynamicObjectType().getProperty(key),
                new ChangeData[] {new ChangeData(row, target, old, now)});
        fire(p -> p.propertyChanged(args));
    }

    /** The value as the field's kind holds it: texts of dates, numbers and flags become dates, numbers and flags. */
    public static Object convert(IDataEntityProperty prop, Object value) {
        if (value == null || !(prop instanceof DynamicProperty)) {
            return value;
        }
        switch (((DynamicProperty) prop).getKind()) {
            case "boolean":
                return value instanceof Boolean ? value : Values.toBoolean(value);
            case "date":
            case "datetime":
                return Values.toDate(value);
            case "decimal":
            case "qty":
                return value instanceof String && ((String) value).isEmpty() ? null : Values.toBigDecimal(value);
            case "long":
                return value instanceof Long ? value : Values.toLong(value);
            case "integer":
                return value instanceof Integer ? value : (int) Values.toLong(value);
            default:
                return value;
        }
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return rowOf(entry, row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        if (row == null) {
            return getEntryEntity(entry).isEmpty() ? -1 : 0;
        }
        return row;
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        lastEntry = entry;
        currentRows.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return batchCreateNewEntryRow(entry, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entry, int count) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int[] added = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            // a new row starts with the declared defaults, as a new record does
            setDefaults(row, rows.getDynamicObjectType());
            added[i] = rows.size() - 1;
        }
        if (count > 0) {
            setEntryCurrentRowIndex(entry, added[count - 1]);
            fireAfterAddRow(entry, added);
        }
        return added;
    }

    /** New rows with the setter's values, without field change events. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        int count = setter.getCount();
        beginInit();
        int[] added;
        try {
            added = batchCreateNewEntryRow(entry, count);
            DynamicObjectCollection rows = getEntryEntity(entry);
            for (int i = 0; i < count; i++) {
                DynamicObject row = rows.get(added[i]);
                for (String f : setter.getFields()) {
                    row.set(f, convert(row.getDynamicObjectType().getProperty(f), setter.getValue(f, i)));
                }
            }
        } finally {
            endInit();
        }
        return added;
    }

    private void fireAfterAddRow(String entry, int[] rows) {
        if (initLevel > 0) {
            return;
        }
        // The event arguments are built empty here, so a plugin gets neither the entry nor the
        // added rows; the platform's event carries the entry and its new rows.
        AfterAddRowEventArgs args = new AfterAddRowEventArgs();
        fire(p -> p.afterAddRow(args));
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private EntryProp entryProp(String entry) {
        EntryProp p = type.getEntryProp(entry);
        return p != null ? p : new EntryProp(entry, getEntryEntity(entry).getDynamicObjectType());
    }

    @Override
    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entry, int[] rows) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entry), rows);
        fire(p -> p.beforeDeleteRow(before));
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection col = getEntryEntity(entry);
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < col.size()) {
                col.remove(sorted[i]);
            }
        }
        for (int i = 0; i < col.size(); i++) {
            col.get(i).set("seq", i + 1);
        }
        currentRows.put(entry, col.isEmpty() ? -1 : Math.min(getEntryCurrentRowIndex(entry), col.size() - 1));
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entry));
        fire(p -> p.afterDeleteRow(after));
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        currentRows.remove(entry);
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public void updateCache() {
        // the model is the data: nothing to refresh
    }

    /**
     * The flag is ignored here, so nothing records whether the record has changed; the platform
     * keeps it as the model's changed state.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }
}
