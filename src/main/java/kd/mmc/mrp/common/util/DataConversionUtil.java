package kd.mmc.mrp.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.utils.DataSourceUtil;

/**
 * Source orders of production-line scheduling: the rows of the order model's data sources (mrp_resource_dataconfig,
 * mapped onto the standard fields by their mrp_billfieldtransfer) in the scheduling row layout {@link #FIELDS}.
 */
public final class DataConversionUtil {
    private static final String ALGO = "DataConversionUtil";
    /** The row layout: order number, production org, material, quantity, date, source bill, bill and entry ids. */
    private static final String[] FIELDS = {"plan_order_billno", "production_org", "materiel_code", "order_qty",
        "order_date", "srcbill", "billid", "billentryid"};
    /**
     * SOURCES must stay index-aligned with FIELDS. The null slot is srcbill, which has no standard
     * field.
     */
    private static final RequireField[] SOURCES = {RequireField.BILLNUMBER, RequireField.PRODUCTIONORGUNIT,
        RequireField.MATERIAL, RequireField.QTY, RequireField.DATE, null, RequireField.BILLID,
        RequireField.BILLENTRYID};

    private DataConversionUtil() {
    }

    /**
     * The orders of the data sources whose production org is one of productionOrgIds (any org when it is empty),
     * sorted by groupFields, then date and number. With merge, rows of the same groupFields values become one row
     * with the summed quantity. Without an orderFilter, each data source's saved filter applies.
     */
    public static DataSet getPlsOrderDataSet(Set<Long> sourceConfigIds, Set<String> groupFields, boolean merge,
            Set<Long> productionOrgIds, QFilter orderFilter) {
        List<Object[]> rows = new ArrayList<>();
        for (Object configId : sourceConfigIds) {
            // Config ids must be Numbers. A null orderFilter lets each source apply its saved
            // filter.
            for (Map<String, Object> src : DataSourceUtil.queryRows(((Number) configId).longValue(), orderFilter, ALGO)) {
                Object[] row = new Object[FIELDS.length];
                for (int i = 0; i < FIELDS.length; i++) {
                    // srcbill is read from its raw key, since it has no RequireField.
                    row[i] = SOURCES[i] == null ? src.get("srcbill") : src.get(SOURCES[i].getName());
                }
                // row[1] must be a Long to match the set. An org id of another number type never
                // matches.
                if (productionOrgIds == null || productionOrgIds.isEmpty() || productionOrgIds.contains(row[1])) {
                    rows.add(row);
                }
            }
        }
        List<Integer> keys = new ArrayList<>();
        for (int i = 0; i < FIELDS.length; i++) {
            if (groupFields != null && groupFields.contains(FIELDS[i])) {
                keys.add(i);
            }
        }
        // Grouping fields sort in FIELDS order, not groupFields order. They compare as text, so
        // "10" sorts before "9".
        Comparator<Object[]> order = (a, b) -> 0;
        for (int k : keys) {
            order = order.thenComparing(r -> String.valueOf(r[k]));
        }
        // Rows without a date go last, then rows order by bill number text.
        rows.sort(order.thenComparing(r -> (Date) r[4], Comparator.nullsLast(Comparator.naturalOrder()))
                .thenComparing(r -> String.valueOf(r[0])));
        Map<List<Object>, Object[]> merged = new LinkedHashMap<>();
        for (Object[] row : rows) {
            List<Object> key = new ArrayList<>();
            if (merge) {
                keys.forEach(k -> key.add(row[k]));
            } else {
                // Without merge, the key wraps the row array, which compares by identity, so every
                // row stays separate.
                key.add(row);
            }
            // A merged row keeps the first row's values, its earliest date included. Only its
            // quantity grows, in place.
            Object[] first = merged.putIfAbsent(key, row);
            if (first != null) {
                // A null quantity counts as 0. Quantities must be BigDecimal, or
                // ClassCastException follows.
                first[3] = qty(first[3]).add(qty(row[3]));
            }
        }
        // RowMeta gets a copy, so FIELDS itself cannot be altered through it.
        DataSetBuilder builder = Algo.create(ALGO).createDataSetBuilder(new RowMeta(FIELDS.clone()));
        merged.values().forEach(builder::append);
        return builder.build();
    }

    private static BigDecimal qty(Object v) {
        return v == null ? BigDecimal.ZERO : (BigDecimal) v;
    }
}
