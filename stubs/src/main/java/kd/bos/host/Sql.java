// Part of the host platform stand-in: the embedded H2 database behind kd.bos.db.DB, kept in step with the store.
package kd.bos.host;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;

/**
 * Before each call every entity whose metadata names a table ("table" of the head or of an entry) is written
 * into H2: head table FID + columns, entry table FENTRYID, FID, FSEQ + columns (a field's "column", else
 * f + its key). The SQL runs as given; after a statement that changes data, the tables it names are read back
 * into the store.
 */
public final class Sql {
    private static Connection conn;

    @FunctionalInterface
    public interface Work<T> {
        T run(Connection conn) throws SQLException;
    }

    /**
     * Each call rebuilds the whole H2 database from the store (DROP ALL OBJECTS, then one table
     * per head and entry), so a change made by SQL lasts only if readBack copies it into the
     * store.
     */
    public static synchronized <T> T run(String sql, boolean changes, Work<T> work) {
        try {
            if (conn == null) {
                conn = DriverManager.getConnection("jdbc:h2:mem:kdhost;DB_CLOSE_DELAY=-1");
            }
            List<MainEntityType> types = new ArrayList<>();
            for (String entity : entities()) {
                MainEntityType type = EntityMetadataCache.typeOf(entity);
                if (hasTable(type) || type.getAllEntities().values().stream().anyMatch(Sql::hasTable)) {
                    types.add(type);
                }
            }
            try (Statement st = conn.createStatement()) {
                st.execute("DROP ALL OBJECTS");
            }
            for (MainEntityType type : types) {
                write(type);
            }
            T result = work.run(conn);
            if (changes) {
                // Tables are chosen for read-back by a plain substring match of their names in the
                // lowercased SQL, so a table name that appears inside a longer name or a string
                // literal also selects that entity.
                String text = sql.toLowerCase(Locale.ROOT);
                for (MainEntityType type : types) {
                    if (named(type, text)) {
                        readBack(type);
                    }
                }
            }
            return result;
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage() + " [" + sql + "]", e);
        }
    }

    /** Entities with a metadata file: those holding records and those found under metadata/ on the classpath. */
    private static Set<String> entities() {
        Set<String> result = new LinkedHashSet<>();
        try {
            Enumeration<URL> dirs = Sql.class.getClassLoader().getResources("metadata");
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                File[] files = "file".equals(url.getProtocol()) ? new File(url.toURI()).listFiles() : null;
                for (File f : files == null ? new File[0] : files) {
                    if (f.getName().endsWith(".json")) {
                        result.add(f.getName().substring(0, f.getName().length() - 5));
                    }
                }
            }
        } catch (Exception e) {
            // no folder to list: entities of the store only
        }
        for (String entity : Store.entities()) {
            if (EntityMetadataCache.hasMetadata(entity)) {
                result.add(entity);
            }
        }
        return result;
    }

    private static boolean hasTable(DynamicObjectType type) {
        return type.getAlias() != null && !type.getAlias().equals("t_" + type.getName());
    }

    private static boolean named(MainEntityType type, String sqlLower) {
        if (hasTable(type) && sqlLower.contains(type.getAlias().toLowerCase(Locale.ROOT))) {
            return true;
        }
        for (DynamicObjectType entry : type.getAllEntities().values()) {
            if (hasTable(entry) && sqlLower.contains(entry.getAlias().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** Column name -> field of the type, keys left out. */
    private static Map<String, DynamicProperty> columns(DynamicObjectType type, boolean entry) {
        Map<String, DynamicProperty> cols = new LinkedHashMap<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp || !(p instanceof DynamicProperty)) {
                continue;
            }
            String col = (p.getAlias() == null || p.getAlias().isEmpty() ? "f" + p.getName() : p.getAlias())
                    .toUpperCase(Locale.ROOT);
            // FID, and for entry tables FENTRYID and FSEQ, are already created as key columns, so
            // a field mapped to one of them is left out to avoid a duplicate column.
            if (col.equals("FID") || entry && (col.equals("FENTRYID") || col.equals("FSEQ"))) {
                continue;
            }
            cols.putIfAbsent(col, (DynamicProperty) p);
        }
        return cols;
    }

    private static String sqlType(DynamicProperty p) {
        switch (p.getKind()) {
            case "long":
            case "basedata":
                return "BIGINT";
            case "integer":
                return "INT";
            case "decimal":
            case "qty":
                return "DECFLOAT";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "boolean":
                return "BOOLEAN";
            default:
                return "VARCHAR";
        }
    }

    private static void write(MainEntityType type) throws SQLException {
        List<DynamicObject> rows = Store.rows(type.getName());
        if (hasTable(type)) {
            Map<String, DynamicProperty> cols = columns(type, false);
            create(type.getAlias(), "FID BIGINT PRIMARY KEY", cols);
            for (DynamicObject row : rows) {
                insert(type.getAlias(), new String[] { "FID" }, new Object[] { row.getPkValue() }, cols, row);
            }
        }
        for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
            DynamicObjectType entry = e.getValue();
            if (!hasTable(entry)) {
                continue;
            }
            Map<String, DynamicProperty> cols = columns(entry, true);
            create(entry.getAlias(), "FENTRYID BIGINT PRIMARY KEY, FID BIGINT, FSEQ INT", cols);
            for (DynamicObject head : rows) {
                Object v = head.get(e.getKey());
                if (!(v instanceof DynamicObjectCollection)) {
                    continue;
                }
                int seq = 1;
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    // A row with an empty seq is written with its position counted from 1; for
                    // example, the third row of the entry with no seq gets FSEQ 3.
                    Object rowSeq = Values.isEmptyId(r.get("seq")) ? seq : r.get("seq");
                    insert(entry.getAlias(), new String[] { "FENTRYID", "FID", "FSEQ" },
                            new Object[] { r.getPkValue(), head.getPkValue(), Values.toLong(rowSeq) }, cols, r);
                    seq++;
                }
            }
        }
    }

    private static void create(String table, String keys, Map<String, DynamicProperty> cols) throws SQLException {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table + " (" + keys);
        cols.forEach((c, p) -> sb.append(", ").append(c).append(' ').append(sqlType(p)));
        try (Statement st = conn.createStatement()) {
            st.execute(sb.append(')').toString());
        }
    }

    private static void insert(String table, String[] keys, Object[] keyValues, Map<String, DynamicProperty> cols,
            DynamicObject row) throws SQLException {
        List<String> names = new ArrayList<>(List.of(keys));
        names.addAll(cols.keySet());
        String marks = String.join(", ", java.util.Collections.nCopies(names.size(), "?"));
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO " + table + " (" + String.join(", ", names) + ") VALUES (" + marks + ")")) {
            int i = 1;
            for (Object k : keyValues) {
                ps.setObject(i++, Values.toLong(k));
            }
            for (DynamicProperty p : cols.values()) {
                ps.setObject(i++, jdbcValue(row.get(p.getName())));
            }
            ps.executeUpdate();
        }
    }

    /** A field value as H2 takes it: references by key, dates as timestamps, chars and locale texts as strings. */
    public static Object jdbcValue(Object v) {
        if (v instanceof Boolean) {
            // flags go to char columns as '1' / '0' (H2 reads these for its BOOLEAN columns too)
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof DynamicObject) {
            return Values.toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Character || v instanceof kd.bos.dataentity.entity.LocaleString) {
            return v.toString();
        }
        return v;
    }

    private static Object storeValue(Object v) {
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        return v;
    }

    /** Sets the value read from H2 unless the record holds an equal one (so unchanged values keep their type). */
    private static void setIfChanged(DynamicObject rec, String name, Object value) {
        Object v = storeValue(value);
        Object old = rec.get(name);
        if (old == null ? v != null : !Values.eq(old, v)) {
            rec.set(name, v);
        }
    }

    /** Writes the H2 rows of the entity's tables back into its records: changed fields, new and removed rows. */
    private static void readBack(MainEntityType type) throws SQLException {
        Map<Long, DynamicObject> records = new LinkedHashMap<>();
        for (DynamicObject row : Store.rows(type.getName())) {
            records.put(Values.toLong(row.getPkValue()), row);
        }
        if (hasTable(type)) {
            Map<String, DynamicProperty> cols = columns(type, false);
            Set<Long> seen = new LinkedHashSet<>();
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + type.getAlias())) {
                while (rs.next()) {
                    long id = rs.getLong("FID");
                    seen.add(id);
                    // An FID that the store lacks becomes a new record, and store records whose
                    // FID no longer appears in the table are deleted below.
                    DynamicObject rec = records.computeIfAbsent(id, k -> new DynamicObject(type, k));
                    for (Map.Entry<String, DynamicProperty> c : cols.entrySet()) {
                        setIfChanged(rec, c.getValue().getName(), rs.getObject(c.getKey()));
                    }
                }
            }
            List<Long> gone = new ArrayList<>(records.keySet());
            gone.removeAll(seen);
            Store.delete(type.getName(), gone);
            records.keySet().removeAll(gone);
        }
        for (Map.Entry<String, DynamicObjectType> e : type.getAllEntities().entrySet()) {
            DynamicObjectType entry = e.getValue();
            if (!hasTable(entry) || !type.getProperties().containsKey(e.getKey())) {
                continue;
            }
            Map<String, DynamicProperty> cols = columns(entry, true);
            for (DynamicObject rec : records.values()) {
                DynamicObjectCollection col = rec.getDynamicObjectCollection(e.getKey());
                Map<Long, DynamicObject> old = new LinkedHashMap<>();
                col.forEach(r -> old.put(Values.toLong(r.getPkValue()), r));
                // The entry is rebuilt in FSEQ, FENTRYID order from the rows of this FID. Row
                // objects are reused by FENTRYID, so fields with no column keep their values, and
                // rows gone from the table drop out.
                col.clear();
                try (PreparedStatement ps = conn.prepareStatement(
                        "SELECT * FROM " + entry.getAlias() + " WHERE FID = ? ORDER BY FSEQ, FENTRYID")) {
                    ps.setLong(1, Values.toLong(rec.getPkValue()));
                    try (ResultSet rs = ps.executeQuery()) {
                        while (rs.next()) {
                            long entryId = rs.getLong("FENTRYID");
                            DynamicObject r = old.containsKey(entryId) ? old.get(entryId) : new DynamicObject(entry, entryId);
                            r.set("seq", rs.getInt("FSEQ"));
                            for (Map.Entry<String, DynamicProperty> c : cols.entrySet()) {
                                setIfChanged(r, c.getValue().getName(), rs.getObject(c.getKey()));
                            }
                            col.add(r);
                        }
                    }
                }
            }
        }
        for (DynamicObject rec : records.values()) {
            Store.save(rec);
        }
    }
}
