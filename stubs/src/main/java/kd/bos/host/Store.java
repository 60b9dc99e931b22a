// Part of the host platform stand-in: the one in-memory store of the process, entity number -> records by id.
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * Records are kept as private copies: what callers get is always a fresh copy whose references are read
 * from the store again when used, so a change shows only after it is saved.
 */
public final class Store {
    private static final Map<String, Map<Object, DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1_000_000_000_000L);
    private static final Pattern DATE = Pattern.compile("\\d{4}-\\d{2}-\\d{2}([ T]\\d{2}:\\d{2}(:\\d{2})?)?|today([+-]\\d+)?");

    public static long newId() {
        return NEXT_ID.incrementAndGet();
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    /** The entity numbers that hold records. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(TABLES.keySet());
    }

    /** Fresh copies of every record of the entity, in the order they were first saved. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> table = table(entity);
        if (table != null) {
            for (DynamicObject row : table.values()) {
                result.add(copy(row));
            }
        }
        return result;
    }

    public static synchronized boolean exists(String entity, Object pk) {
        Map<Object, DynamicObject> table = table(entity);
        return table != null && !Values.isEmptyId(pk) && table.containsKey(Values.key(pk));
    }

    /** A fresh copy of the record, or null. */
    public static synchronized DynamicObject copyOut(String entity, Object pk) {
        Map<Object, DynamicObject> table = table(entity);
        if (table == null || Values.isEmptyId(pk)) {
            return null;
        }
        DynamicObject row = table.get(Values.key(pk));
        return row == null ? null : copy(row);
    }

    /** Stores the record (a new id where it has none, ids and seq on entry rows) and returns its id. */
    public static synchronized Object save(DynamicObject obj) {
        String entity = obj.getDynamicObjectType().getName();
        if (Values.isEmptyId(obj.getPkValue())) {
            obj.set("id", newId());
        }
        Object key = Values.key(obj.getPkValue());
        if (key instanceof Long) {
            NEXT_ID.accumulateAndGet((Long) key, Math::max);
        }
        numberEntries(obj);
        TABLES.computeIfAbsent(EntityMetadataCache.recordsOf(entity), k -> new LinkedHashMap<>()).put(key, copy(obj));
        return obj.getPkValue();
    }

    /** The records of the entity (those of the entity its metadata names under "records"), or null. */
    private static Map<Object, DynamicObject> table(String entity) {
        return TABLES.get(EntityMetadataCache.recordsOf(entity));
    }

    /** Writes the values of an entry row saved on its own into the stored row with its id; false if none. */
    public static synchronized boolean saveEntryRow(DynamicObject row) {
        String entry = row.getDynamicObjectType().getName();
        long id = Values.toLong(row.getPkValue());
        for (Map<?, DynamicObject> table : TABLES.values()) {
            for (DynamicObject head : table.values()) {
                Object rows = head.containsProperty(entry) ? head.get(entry) : null;
                if (!(rows instanceof DynamicObjectCollection)) {
                    continue;
                }
                for (DynamicObject stored : (DynamicObjectCollection) rows) {
                    if (Values.toLong(stored.getPkValue()) == id) {
                        for (String name : row.valueNames()) {
                            stored.set(name, copyValue(row.get(name), stored, name));
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static void numberEntries(DynamicObject obj) {
        for (String name : new ArrayList<>(obj.valueNames())) {
            Object v = obj.get(name);
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    if (Values.isEmptyId(row.getPkValue())) {
                        row.set("id", newId());
                    }
                    if (row.getDynamicObjectType() == null || row.getDynamicObjectType().getProperty("seq") == null
                            || Values.isEmptyId(row.get("seq"))) {
                        row.set("seq", seq);
                    }
                    seq++;
                    numberEntries(row);
                }
            }
        }
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> table = table(entity);
        int count = 0;
        if (table != null) {
            for (Object pk : pks) {
                if (!Values.isEmptyId(pk) && table.remove(Values.key(pk)) != null) {
                    count++;
                }
            }
        }
        return count;
    }

    /** A deep copy: entry rows are copied, references become references to the stored record again. */
    public static DynamicObject copy(DynamicObject src) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        for (String name : src.valueNames()) {
            c.set(name, copyValue(src.get(name), c, name));
        }
        return c;
    }

    private static Object copyValue(Object v, DynamicObject owner, String name) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection col = new DynamicObjectCollection(src.getDynamicObjectType(), owner);
            for (DynamicObject row : src) {
                col.add(copy(row));
            }
            return col;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            if (!Values.isEmptyId(ref.getPkValue()) && ref.referencedEntity() != null
                    && !(ref.getDynamicObjectType() instanceof kd.bos.entity.EntryType)) {
                return DynamicObject.reference(ref.referencedEntity(), ref.getPkValue());
            }
            return copy(ref);
        }
        return v;
    }

    /** Loads a data file: {"entity": [ {record}, ... ], ...}; README describes the format. */
    public static void load(File file) throws IOException {
        JsonNode root = new ObjectMapper().readTree(file);
        Iterator<Map.Entry<String, JsonNode>> it = root.fields();
        int count = 0;
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            DynamicObjectType type = EntityMetadataCache.typeOf(e.getKey());
            for (JsonNode rec : e.getValue()) {
                save(record(type, rec));
                count++;
            }
        }
        Host.out("loaded " + count + " records from " + file.getName());
    }

    private static DynamicObject record(DynamicObjectType type, JsonNode rec) {
        DynamicObject obj = new DynamicObject(type);
        Iterator<Map.Entry<String, JsonNode>> fields = rec.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            IDataEntityProperty prop = type.getProperty(f.getKey());
            JsonNode v = f.getValue();
            if (v.isArray() && (v.size() == 0 || v.get(0).isObject())) {
                DynamicObjectType item = prop instanceof EntryProp
                        ? ((EntryProp) prop).getDynamicCollectionItemPropertyType()
                        : obj.getDynamicObjectCollection(f.getKey()).getDynamicObjectType();
                DynamicObjectCollection col = new DynamicObjectCollection(item, obj);
                for (JsonNode row : v) {
                    col.add(record(item, row));
                }
                obj.set(f.getKey(), col);
            } else {
                obj.set(f.getKey(), value(prop, v));
            }
        }
        AbstractFormDataModel.setDefaults(obj, type);
        return obj;
    }

    private static Object value(IDataEntityProperty prop, JsonNode v) {
        if (v == null || v.isNull()) {
            return null;
        }
        if (v.isObject() && v.has("$ref")) {
            return DynamicObject.reference(v.get("$ref").asText(), Values.key(v.path("id").asText()));
        }
        String kind = prop instanceof DynamicProperty ? ((DynamicProperty) prop).getKind() : null;
        if (prop instanceof BasedataProp) {
            return Values.isEmptyId(v.asText()) ? null
                    : DynamicObject.reference(((BasedataProp) prop).getBaseEntityId(), Values.key(v.asText()));
        }
        if (kind != null) {
            switch (kind) {
                case "date":
                case "datetime":
                    return Values.toDate(v.asText());
                case "decimal":
                case "qty":
                    return new BigDecimal(v.asText());
                case "long":
                    return v.asLong();
                case "integer":
                    return v.asInt();
                case "boolean":
                    return Values.toBoolean(v.asText());
                case "text":
                case "combo":
                    return v.asText();
                default:
                    break;
            }
        }
        if (v.isBoolean()) {
            return v.asBoolean();
        }
        if (v.isIntegralNumber()) {
            return v.asLong();
        }
        if (v.isNumber()) {
            return v.decimalValue();
        }
        if (v.isArray()) {
            List<Object> list = new ArrayList<>();
            v.forEach(x -> list.add(value(null, x)));
            return list;
        }
        String s = v.asText();
        if (DATE.matcher(s).matches()) {
            return Values.toDate(s.replace('T', ' '));
        }
        return s;
    }
}
