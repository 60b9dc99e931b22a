// Part of the host platform stand-in: the in-memory query engine behind QFilter, the query helpers, ORM and DataSet.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * Rules: a filter path walks references and entries ("org.number", "entryentity.material.id"); references compare
 * by key; filters on an entry keep a head when one entry row meets all of them (one row per entry, joined as the
 * platform does), unless fields of that entry are selected: then rows are one per entry row and the filter is
 * tested on each row. Query rows are flat, keyed by the selected name or its alias; "*" and "entry.*" expand to
 * the declared fields.
 */
public final class Query {
    private static final Pattern LITERAL = Pattern.compile("-?\\d+(\\.\\d+)?|'.*'");

    /** A flat row with the record and the entry rows it was made of. */
    private static final class Hit {
        final DynamicObject head;
        final Map<String, DynamicObject> bound;
        final Map<String, Object> row = new LinkedHashMap<>();

        Hit(DynamicObject head, Map<String, DynamicObject> bound) {
            this.head = head;
            this.bound = bound;
        }
    }

    /** Fresh copies of the records of the entity that pass every filter. */
    public static List<DynamicObject> heads(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject head : Store.rows(entity)) {
            if (test(filters, head, Collections.emptyMap())) {
                result.add(head);
            }
        }
        return result;
    }

    /** Drops the entry rows of the record that fail the filters tested on that row. */
    public static void keepPassingRows(DynamicObject head, QFilter[] filters) {
        for (IDataEntityProperty p : head.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp) {
                head.getDynamicObjectCollection(p.getName())
                        .removeIf(row -> !test(filters, head, Collections.singletonMap(p.getName(), row)));
            }
        }
    }

    /** Flat rows, keyed by the selected names or aliases, in order and limited to top when top > 0. */
    public static List<Map<String, Object>> rows(String entity, String select, QFilter[] filters, String orderBy,
            int top) {
        DynamicObjectType type = EntityMetadataCache.typeOf(entity);
        List<String[]> fields = fields(type, select);
        Map<String, String> entries = new LinkedHashMap<>();
        for (String[] f : fields) {
            entries(type, f[0], entries);
        }
        List<Hit> hits = new ArrayList<>();
        for (DynamicObject head : Store.rows(entity)) {
            for (Map<String, DynamicObject> bound : expand(head, entries, Collections.emptyMap())) {
                if (test(filters, head, bound)) {
                    Hit hit = new Hit(head, bound);
                    for (String[] f : fields) {
                        hit.row.put(f[1], Values.plain(values(head, f[0], bound).get(0)));
                    }
                    hits.add(hit);
                }
            }
        }
        sort(hits, orderBy);
        List<Map<String, Object>> result = new ArrayList<>();
        for (Hit h : hits) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            result.add(h.row);
        }
        return result;
    }

    /** The keys of the rows a select gives, in order. */
    public static List<String> keys(String entity, String select) {
        List<String> keys = new ArrayList<>();
        for (String[] f : fields(EntityMetadataCache.typeOf(entity), select)) {
            keys.add(f[1]);
        }
        return keys;
    }

    /** {path, key} of each selected field. */
    private static List<String[]> fields(DynamicObjectType type, String select) {
        List<String[]> fields = new ArrayList<>();
        for (String token : (select == null || select.trim().isEmpty() ? "id" : select).split(",")) {
            String[] parts = token.trim().split("\\s+");
            if (parts[0].isEmpty()) {
                continue;
            }
            String path = parts[0].replaceAll("^\\((.*)\\)$", "$1"); // "(customer.name) as name"
            if ("*".equals(path)) {
                fields.add(new String[] { "id", "id" });
                for (IDataEntityProperty p : type.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        fields.add(new String[] { p.getName(), p.getName() });
                    }
                }
            } else if (path.endsWith(".*") && type.getProperty(path.substring(0, path.length() - 2)) instanceof EntryProp) {
                String entry = path.substring(0, path.length() - 2);
                fields.add(new String[] { entry + ".id", entry + ".id" });
                DynamicObjectType item = ((EntryProp) type.getProperty(entry)).getDynamicCollectionItemPropertyType();
                for (IDataEntityProperty p : item.getProperties()) {
                    if (!(p instanceof EntryProp)) {
                        fields.add(new String[] { entry + "." + p.getName(), entry + "." + p.getName() });
                    }
                }
            } else if (path.endsWith(".*")) {
                // all fields of a referenced record: its key
                String ref = path.substring(0, path.length() - 2);
                fields.add(new String[] { ref + ".id", ref + ".id" });
            } else {
                fields.add(new String[] { path, parts[parts.length - 1] });
            }
        }
        return fields;
    }

    /** Adds each entry the path runs through, with the entry it lies in (null for the head's own). */
    private static void entries(DynamicObjectType type, String path, Map<String, String> into) {
        String[] segs = path.split("\\.");
        DynamicObjectType at = type;
        for (int i = 0; i < segs.length - 1 && at.getProperty(segs[i]) instanceof EntryProp; i++) {
            into.putIfAbsent(segs[i], i == 0 ? null : segs[i - 1]);
            at = ((EntryProp) at.getProperty(segs[i])).getDynamicCollectionItemPropertyType();
        }
    }

    /** The entries the filter and its nests name. */
    private static void entries(DynamicObjectType type, QFilter f, Map<String, String> into) {
        if (!f.isExpression() && !LITERAL.matcher(f.getProperty().trim()).matches()) {
            entries(type, f.getProperty().trim(), into);
        }
        for (Object[] nest : f.getNests()) {
            entries(type, (QFilter) nest[1], into);
        }
    }

    /** One binding per combination of rows of the entries, from the given one (a head without rows binds null). */
    private static List<Map<String, DynamicObject>> expand(DynamicObject head, Map<String, String> entries,
            Map<String, DynamicObject> from) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new LinkedHashMap<>(from));
        for (Map.Entry<String, String> e : entries.entrySet()) {
            String entry = e.getKey();
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> b : result) {
                // a sub-entry's rows are those of the row its entry is bound to
                DynamicObject owner = e.getValue() == null ? head : b.get(e.getValue());
                DynamicObjectCollection rows = owner == null ? new DynamicObjectCollection()
                        : owner.getDynamicObjectCollection(entry);
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> m = new LinkedHashMap<>(b);
                    m.put(entry, null);
                    next.add(m);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> m = new LinkedHashMap<>(b);
                    m.put(entry, row);
                    next.add(m);
                }
            }
            result = next;
        }
        return result;
    }

    /** The record passes when one row of each entry the filters name (joined, as the platform does) meets them all. */
    public static boolean test(QFilter[] filters, DynamicObject head, Map<String, DynamicObject> bound) {
        List<QFilter> all = filters == null ? Collections.emptyList() : Arrays.asList(filters);
        Map<String, String> entries = new LinkedHashMap<>();
        for (QFilter f : all) {
            if (f != null) {
                entries(head.getDynamicObjectType(), f, entries);
            }
        }
        entries.keySet().removeAll(bound.keySet());
        for (Map<String, DynamicObject> b : expand(head, entries, bound)) {
            if (all.stream().allMatch(f -> f == null || test(f, head, b))) {
                return true;
            }
        }
        return false;
    }

    /** The filter and its nests, left to right. */
    public static boolean test(QFilter f, DynamicObject head, Map<String, DynamicObject> bound) {
        boolean result = testOne(f, head, bound);
        for (Object[] nest : f.getNests()) {
            boolean other = test((QFilter) nest[1], head, bound);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private static boolean testOne(QFilter f, DynamicObject head, Map<String, DynamicObject> bound) {
        String p = f.getProperty().trim();
        List<Object> candidates = f.isExpression() || LITERAL.matcher(p).matches()
                ? Collections.singletonList(p.replace("'", "")) : values(head, p, bound);
        for (Object c : candidates) {
            if (matches(Values.plain(c), f.getCP(), f.getValue())) {
                return true;
            }
        }
        return false;
    }

    static boolean matches(Object v, String cp, Object fv) {
        switch (cp) {
            case "=":
                return Values.eq(v, fv);
            case "!=":
            case "<>":
                return !Values.eq(v, fv);
            case "in":
                return inList(v, fv);
            case "not in":
                return !inList(v, fv);
            case "<":
                return v != null && Values.compare(v, fv) < 0;
            case "<=":
                return v != null && Values.compare(v, fv) <= 0;
            case ">":
                return v != null && Values.compare(v, fv) > 0;
            case ">=":
                return v != null && Values.compare(v, fv) >= 0;
            case "is null":
                return v == null || v instanceof String && ((String) v).trim().isEmpty();
            case "is not null":
                return !(v == null || v instanceof String && ((String) v).trim().isEmpty());
            case "like":
                return v != null && like(v.toString(), String.valueOf(fv));
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private static boolean inList(Object v, Object list) {
        Collection<?> items;
        if (list instanceof Collection) {
            items = (Collection<?>) list;
        } else if (list instanceof Object[]) {
            items = Arrays.asList((Object[]) list);
        } else if (list != null && list.getClass().isArray()) {
            List<Object> boxed = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(list); i++) {
                boxed.add(java.lang.reflect.Array.get(list, i));
            }
            items = boxed;
        } else {
            items = Collections.singletonList(list);
        }
        for (Object item : items) {
            if (v != null && Values.eq(v, item)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            re.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /** The values a path reaches: one, or one per entry row where the entry is not bound; [null] if none. */
    public static List<Object> values(DynamicObject head, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(head, path.split("\\."), 0, bound, out);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    private static void walk(Object cur, String[] segs, int i, Map<String, DynamicObject> bound, List<Object> out) {
        if (i == segs.length) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        DynamicObject d = (DynamicObject) cur;
        String seg = segs[i];
        Object v = "id".equalsIgnoreCase(seg) ? d.getPkValue() : d.get(seg);
        if (v instanceof DynamicObjectCollection) {
            if (bound.containsKey(seg)) {
                walk(bound.get(seg), segs, i + 1, bound, out);
            } else if (i + 1 == segs.length) {
                out.add(v);
            } else {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    walk(row, segs, i + 1, bound, out);
                }
            }
            return;
        }
        walk(v, segs, i + 1, bound, out);
    }

    private static void sort(List<Hit> hits, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Hit> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            String key = w[0];
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Hit> c = (a, b) -> Values.compare(sortValue(a, key), sortValue(b, key));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        hits.sort(cmp);
    }

    private static Object sortValue(Hit h, String key) {
        return h.row.containsKey(key) ? h.row.get(key) : Values.plain(values(h.head, key, h.bound).get(0));
    }

    /** Flat rows as records of a dynamic type (not stored). */
    public static DynamicObjectCollection collection(String entity, List<String> keys, List<Map<String, Object>> rows) {
        DynamicObjectType type = new DynamicObjectType(entity);
        for (String k : keys) {
            type.addProperty(new DynamicProperty(k, k, k, null));
        }
        DynamicObjectCollection result = new DynamicObjectCollection(type, null);
        for (Map<String, Object> r : rows) {
            DynamicObject o = new DynamicObject(type);
            r.forEach(o::set);
            result.add(o);
        }
        return result;
    }

    public static DataSet dataSet(List<String> keys, List<Map<String, Object>> rows) {
        RowMeta meta = new RowMeta(keys.toArray(new String[0]));
        List<Row> list = new ArrayList<>();
        for (Map<String, Object> r : rows) {
            Object[] values = new Object[keys.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = r.get(keys.get(i));
            }
            list.add(new Row(meta, values));
        }
        return new ListDataSet(meta, list);
    }
}
