package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The rules every job rests on: filter evaluation in memory and SQL on H2 tables kept in step with the store. */
class HostDataTest {

    @BeforeEach
    void load(@TempDir Path dir) throws IOException {
        Store.clear();
        File data = dir.resolve("data.json").toFile();
        Files.writeString(data.toPath(), "{"
                + "\"mrp_caculate_log\": [{\"id\": 1, \"number\": \"L1\", \"clearstatus\": \"B\"},"
                + " {\"id\": 2, \"number\": \"L2\", \"clearstatus\": \"A\"}],"
                + "\"mrp_gdd_source_base\": [{\"id\": 30, \"caculatelog\": 1}, {\"id\": 31, \"caculatelog\": 2}],"
                + "\"mrp_pur_fctdata\": [{\"id\": 10, \"caculatelog\": \"L1\", \"entryentity\": ["
                + "  {\"id\": 11, \"remarks\": \"a\", \"totalqty\": 1}, {\"id\": 12, \"remarks\": \"b\", \"totalqty\": 5}]},"
                + " {\"id\": 20, \"caculatelog\": \"L2\", \"entryentity\": [{\"id\": 21, \"remarks\": \"c\", \"totalqty\": 2}]}]}");
        Store.load(data);
    }

    private static List<Object> heads(String entity, QFilter... filters) {
        List<Object> ids = new ArrayList<>();
        Query.heads(entity, filters).forEach(h -> ids.add(h.getPkValue()));
        return ids;
    }

    private static List<String> rows(String select, String orderBy, int top, QFilter... filters) {
        List<String> rows = new ArrayList<>();
        Query.rows("mrp_pur_fctdata", select, filters, orderBy, top).forEach(r -> rows.add(r.values().toString()));
        return rows;
    }

    @Test
    void filtersFollowReferencesAndEntries() {
        assertEquals(List.of(1L), heads("mrp_caculate_log", new QFilter("clearstatus", "=", 'B')));
        assertEquals(List.of(2L), heads("mrp_caculate_log", new QFilter("clearstatus", "!=", 'B')));
        assertEquals(List.of(30L), heads("mrp_gdd_source_base", new QFilter("caculatelog", "=", 1L)));
        assertEquals(List.of(30L), heads("mrp_gdd_source_base", new QFilter("caculatelog.id", "=", 1L)));
        assertEquals(List.of(31L), heads("mrp_gdd_source_base", new QFilter("caculatelog.number", "in", List.of("L2"))));
        assertEquals(List.of(30L), heads("mrp_gdd_source_base", new QFilter("caculatelog.number", "not in", new String[] { "L2" })));

        // an entry filter without entry fields selected keeps the head once; with them, it filters each entry row
        assertEquals(List.of("[10]"), rows("id", null, -1, new QFilter("entryentity.totalqty", ">", 4)));
        assertEquals(List.of("[10, a]", "[20, c]"),
                rows("id, entryentity.remarks remarks", null, -1, new QFilter("entryentity.totalqty", "<", 4)));
        assertEquals(List.of("[20]"), rows("id", "id desc", 1));

        QFilter f = new QFilter("entryentity.totalqty", ">=", new BigDecimal("5")).or("caculatelog", "=", "L2");
        assertEquals(List.of(10L, 20L), heads("mrp_pur_fctdata", QFilter.fromSerializedString(f.toSerializedString())));
        assertEquals(List.of(20L), heads("mrp_pur_fctdata", new QFilter("1", "=", "1", true).and("caculatelog", "=", "L2")));
    }

    @Test
    void sqlRunsOnTheStoresRows() {
        String sql = "UPDATE t_mrp_pur_fctentry SET fremarks = ?, fdateqty_tag = ?, ftotalqty = ?, fpublished = ?, "
                + "fpublisher = ?, fpublishtime = ?, fmodifier = ?, fmodifytime = ? WHERE FEntryId = ?";
        List<Object[]> values = new ArrayList<>();
        values.add(new Object[] { "imported", "{}", new BigDecimal("9"), true, 7L, new Date(), 7L, new Date(), 12L });
        DB.executeBatch(DBRoute.of("mrp"), sql, values);

        DynamicObjectCollection rows = QueryServiceHelper.query("mrp_pur_fctdata",
                "entryentity.remarks remarks, entryentity.totalqty qty, entryentity.ispublished published",
                new QFilter[] { new QFilter("entryentity.id", "=", 12L) });
        DynamicObject row = rows.get(0);
        assertEquals("imported", row.getString("remarks"));
        assertEquals(0, new BigDecimal("9").compareTo(row.getBigDecimal("qty")));
        assertEquals(true, row.getBoolean("published"));
        assertEquals(2, (int) DB.query(DBRoute.of("mrp"), "select count(1) from t_mrp_pur_fctentry where fid = ?",
                new Object[] { 10L }, rs -> rs.next() ? rs.getInt(1) : 0));
    }
}
