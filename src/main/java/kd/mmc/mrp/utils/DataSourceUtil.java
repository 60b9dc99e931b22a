/*
 * Builds a query on a data source's source bill and reads its rows back under standard field
 * names. getQueryModuleByModelFilter makes a FetchDataQueryModule from the data source's field
 * mapping and filter. queryRows runs that module, wraps the raw data set in StandardDataSet to
 * give each value its standard type, and copies every row into a map tagged with the source
 * entity. A data source without a mapping or source bill fails with a KDBizException before any
 * query runs.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * Turns a registered data source (mrp_resource_dataconfig) into a query on its source bill: the field mapping of its
 * mrp_billfieldtransfer (source field -> standard field) gives the select list, and the rows come back under the
 * standard names of {@link RequireField}.
 */
public final class DataSourceUtil {

    private DataSourceUtil() {
    }

    public static FetchDataQueryModule getQueryModuleByModel(Long resourceDataConfigId, QFilter filter) {
        return getQueryModuleByModelFilter(resourceDataConfigId, filter);
    }

    /** The query of the data source; without a filter of the caller, the data source's saved filter applies. */
    public static FetchDataQueryModule getQueryModuleByModelFilter(Long resourceDataConfigId, QFilter filter) {
        // A missing data source gives an empty mapping, so it fails below with the same message as
        // one without a mapping.
        DynamicObject config = QueryServiceHelper.queryOne("mrp_resource_dataconfig", "id,billfieldtransfer,filter_tag",
                new QFilter[]{new QFilter("id", "=", resourceDataConfigId)});
        // The query gives one row per mapping entry, each repeating the header's srcbill, so the
        // first row names the entity.
        DynamicObjectCollection mapping = config == null ? new DynamicObjectCollection()
                : QueryServiceHelper.query("mrp_billfieldtransfer",
                "id,srcbill,entryentity.destfieldflag destfieldflag,entryentity.sourcefieldflag sourcefieldflag",
                new QFilter[]{new QFilter("id", "=", config.getLong("billfieldtransfer"))});
        if (mapping.isEmpty() || StringUtils.isBlank(mapping.get(0).getString("srcbill"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("数据源“%s”未设置实体字段映射。",
                    "DataSourceUtil_0", "mmc-mrp-common"), resourceDataConfigId));
        }
        FetchDataQueryModule module = new FetchDataQueryModule(mapping.get(0).getString("srcbill"));
        // Entries with a blank source field, or with a destination naming no RequireField (matched
        // case-insensitively against names such as entryentity.qty), are skipped, so those columns
        // are not selected.
        for (DynamicObject row : mapping) {
            String source = row.getString("sourcefieldflag");
            RequireField dest = RequireField.of(row.getString("destfieldflag"));
            if (StringUtils.isNotBlank(source) && dest != null) {
                module.addField(source, dest.getName());
            }
        }
        String savedFilter = config.getString("filter_tag");
        // The saved filter applies only when the caller passes none; a caller's filter replaces it
        // rather than being combined with it.
        if (filter == null && StringUtils.isNotBlank(savedFilter)) {
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(module.getMt()),
                    SerializationUtils.fromJsonString(savedFilter, FilterCondition.class));
            builder.buildFilter(false);
            filter = builder.getQFilter();
        }
        module.addFilter(filter);
        return module;
    }

    /** The raw rows of the module's query under the standard names, with ids as Long, quantities as BigDecimal. */
    public static DataSet getDataSetByModel(FetchDataQueryModule module, DataSet raw) {
        // The module is not read; the column types come only from the raw data set's column names.
        return new StandardDataSet(raw);
    }

    /** Reads the raw data set row by row and gives each value the type of its standard field. */
    private static final class StandardDataSet implements DataSet {
        private final DataSet raw;
        private final RowMeta meta;
        private final RequireField[] fields;

        StandardDataSet(DataSet raw) {
            this.raw = raw;
            // Each column is matched to a RequireField once here, so next only indexes the array;
            // lowercasing with the English locale gives the same result under any default locale
            // and matches the RequireField names, which are all lowercase.
            String[] names = raw.getRowMeta().getFieldNames();
            this.fields = new RequireField[names.length];
            for (int i = 0; i < names.length; i++) {
                fields[i] = RequireField.of(names[i]);
                names[i] = names[i].toLowerCase(java.util.Locale.ENGLISH);
            }
            this.meta = new RowMeta(names);
        }

        @Override
        public RowMeta getRowMeta() {
            return meta;
        }

        @Override
        public boolean isEmpty() {
            return raw.isEmpty();
        }

        @Override
        public boolean hasNext() {
            return raw.hasNext();
        }

        @Override
        public Row next() {
            Row row = raw.next();
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                values[i] = convert(fields[i], row.get(i));
            }
            return new Row(meta, values);
        }

        /**
         * Caching throws, so callers read the rows by iterating with hasNext and next, as
         * queryRows does.
         */
        @Override
        public CachedDataSet cache(CacheHint hint) {
            throw new UnsupportedOperationException("cache");
        }

        @Override
        public void close() {
            raw.close();
        }

        private static Object convert(RequireField field, Object value) {
            // Columns that are not standard fields pass through unchanged, and so do nulls; a
            // DynamicObject is replaced by its primary key first.
            if (field == null || value == null) {
                return value;
            }
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            switch (field) {
                // Quantities become BigDecimal through their text, e.g. Integer 5 gives 5 and
                // Double 1.5 gives 1.5; text that is not a number throws NumberFormatException.
                case QTY:
                    return value instanceof BigDecimal ? value : new BigDecimal(value.toString());
                case DATE:
                    return value;
                case BILLNUMBER:
                    return value.toString();
                case BILLENTRYSEQ:
                    return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
                case ENTRYENTITYBILLTYPE:
                    // A bill type stays as given unless it is all digits, e.g. "12" becomes 12L
                    // while "AB1" stays text.
                    return value instanceof Number || !isNumber(value.toString()) ? value : Long.valueOf(value.toString());
                default:
                    // Other fields are treated as ids: a Number is cut to long (3.7 gives 3), an
                    // all-digit string is parsed, and anything else, such as "-5", is kept.
                    return value instanceof Number ? ((Number) value).longValue()
                            : isNumber(value.toString()) ? Long.valueOf(value.toString()) : value;
            }
        }

        private static boolean isNumber(String s) {
            // Empty text is not a number, and a minus sign or a decimal point makes a string
            // non-numeric.
            return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
        }
    }

    /** The data source's rows, each as a map of standard field -> value, plus its source bill under "srcbill". */
    public static List<java.util.Map<String, Object>> queryRows(Long resourceDataConfigId, QFilter filter, String algoKey) {
        FetchDataQueryModule module = getQueryModuleByModel(resourceDataConfigId, filter);
        List<java.util.Map<String, Object>> rows = new ArrayList<>();
        // try-with-resources closes the wrapper, and with it the raw data set, even when a row
        // fails to convert.
        try (DataSet ds = getDataSetByModel(module, QueryServiceHelper.queryDataSet(algoKey, module.getMt(),
                module.getOql(), module.getqFilters(), null))) {
            String[] names = ds.getRowMeta().getFieldNames();
            while (ds.hasNext()) {
                Row row = ds.next();
                java.util.Map<String, Object> map = new java.util.HashMap<>();
                for (int i = 0; i < names.length; i++) {
                    map.put(names[i], row.get(i));
                }
                // The supply-demand report reads this entity name as the line's source type.
                map.put("srcbill", module.getMt());
                rows.add(map);
            }
        }
        return rows;
    }
}
