/*
 * Shared helpers for adjust suggestions. It finds the latest MRP run log, overall or within one
 * plan program, leaving out cleared and simulation runs; truncates, parses and formats dates;
 * loads a grid row's suggestion and stamps dealer info. It also caches the export query as an Algo
 * data set under a random id, which colseDataSetCache closes and removes. Finally it resolves a
 * supply bill's available-date field and the bill or entry line holding it, which
 * AdjustImportHelper uses to build new suggestions.
 */
package kd.mmc.mrp.business.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;

/**
 * 调整建议公共方法：运算日志、日期格式、单行数据加载与导出数据集缓存
 */
public class AdjustSuggestHelper {

    public static final String ENTITY = "mrp_adjustsuggest";

    private static final String CACULATE_LOG = "mrp_caculate_log";

    private static final String PURORDER = "pm_purorderbill";

    /** 计划运算系统参数所在应用；fieldtag 是采购订单上选的可用日期字段，未设时为物料明细的交货日期 */
    private static final String MRP_APP = "0MBBBZ1L5IAW";

    private static final String PURORDER_DATE = "deliverydate";

    /** 导出列对应的查询字段，materiel 另取 id 用于辅助属性显示 */
    private static final String EXPORT_FIELDS = "entryseq,plannum.number,supplyorg.name,materiel.number,materialattr,"
            + "materiel.name,auxprop,billtype.name,billno,lineno,qty,baseunit.name,adjustsuggest,origindate,suggestdate,"
            + "adjustdate,schduler.number,schduler.name,supplier.name,purchaser.operatorname,adjustcause,adjustdatetype,"
            + "adjuststrategy,tracknumber.number,configuredcode.number,dealer.name,dealdate,creator.name,createtime,"
            + "releasestatus,materiel";

    private AdjustSuggestHelper() {
    }

    /**
     * 最新的运算日志（与计划运算号 F7 同样排除已清理和模拟运算），没有时为 0
     */
    public static long getLastCaculateLog() {
        // No program filter, so the newest log of any plan program counts.
        DynamicObject log = latestLog(null);
        return log == null ? 0L : log.getLong("id");
    }

    /**
     * 与当前运算日志同一计划方案的最新运算日志 id；不同于当前 id 即为历史数据
     */
    public static long getLastCaculateLog(long currentLogId) {
        // An unknown current id also gives 0.
        DynamicObject log = getlastCaculateLogNum(currentLogId);
        return log == null ? 0L : log.getLong("id");
    }

    /**
     * 与当前运算日志同一计划方案的最新运算日志（id, number），当前日志不存在时为 null
     */
    public static DynamicObject getlastCaculateLogNum(long caculateLogId) {
        // Only the current log's plan program is read, to scope the search for the newest log.
        DynamicObject current = QueryServiceHelper.queryOne(CACULATE_LOG, "id,plangram",
                new QFilter[]{new QFilter("id", "=", caculateLogId)});
        if (current == null) {
            return null;
        }
        // The result can be the current log itself, in which case the ids are equal.
        return latestLog(new QFilter("plangram", "=", current.getLong("plangram")));
    }

    private static DynamicObject latestLog(QFilter programFilter) {
        // Logs with clearstatus B and simulation runs are excluded.
        QFilter filter = new QFilter("clearstatus", "!=", "B");
        filter.and(new QFilter("operatmodekey", "!=", "mrp_simulation"));
        if (programFilter != null) {
            filter.and(programFilter);
        }
        // Sorted by startdate descending with a limit of 1, so only the newest log is fetched;
        // try-with-resources closes the data set.
        try (DataSet logs = QueryServiceHelper.queryDataSet("AdjustSuggestHelper", CACULATE_LOG, "id,number",
                new QFilter[]{filter}, "startdate desc", 1)) {
            if (!logs.hasNext()) {
                return null;
            }
            Row row = logs.next();
            // A new object carrying only id and number is returned instead of loading the full
            // log.
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(CACULATE_LOG);
            log.set("id", row.getLong("id"));
            log.set("number", row.getString("number"));
            return log;
        }
    }

    /**
     * 按格式截断日期，如 yyyy-MM-dd 去掉时分秒
     */
    public static Date getFormDate(Date date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Formatting and parsing again drops what the pattern lacks: with yyyy-MM-dd the result is
        // midnight of the same day in the default time zone.
        return getFormDate(format.format(date), pattern);
    }

    /**
     * 按格式解析日期文本，无法解析时抛出业务异常
     */
    public static Date getFormDate(String date, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Strict parsing: month 13 is rejected instead of rolling into the next year.
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("日期%1$s不符合格式%2$s。",
                    "AdjustSuggestHelper_0", "mmc-mrp-business"), date, pattern));
        }
    }

    /**
     * 加载表格指定行对应的调整建议
     */
    public static DynamicObject loadSingelBillData(IDataModel model, int row, String fields) {
        // The grid's id column holds the suggestion's primary key.
        Object id = model.getValue("id", row);
        return BusinessDataServiceHelper.loadSingle(id, ENTITY, fields);
    }

    /**
     * 处理人为当前用户，处理时间为当前时间，同时写入调整建议和表格行
     */
    public static void loadDealInfo(IDataModel model, int row, DynamicObject adjust) {
        // One user id and one timestamp go to both the record and the grid row, so they match.
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        adjust.set("dealer", userId);
        adjust.set("dealdate", now);
        model.setValue("dealer", userId, row);
        model.setValue("dealdate", now, row);
    }

    public static void colseDataSetCache(String cacheId) {
        CachedDataSet cached = Algo.getCacheDataSet(cacheId);
        if (cached != null) {
            cached.close();
        }
        // Removal runs even when no cached set was found.
        Algo.removeCacheDataSet(cacheId);
    }

    /**
     * 按过滤条件查询导出字段并缓存，返回缓存 id
     */
    public static String bulidExportDataSetCache(QFilter filter) {
        CacheHint hint = new CacheHint();
        // A random suffix gives each export its own cache entry.
        String cacheId = "mrp_adjustexport_" + UUID.randomUUID();
        hint.setCacheId(cacheId);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AdjustSuggestExport", ENTITY, EXPORT_FIELDS,
                new QFilter[]{filter}, "entryseq")) {
            // The rows are cached before the try block closes the query data set; callers read
            // them later by cacheId.
            dataSet.cache(hint);
        }
        return cacheId;
    }

    /**
     * 建议类型：无调整日期为取消（0），晚于原可用日期为延后（1），否则为提前（2）
     */
    public static char getAdjustSuggest(Date adjustDate, Date originDate) {
        if (adjustDate == null) {
            return '0';
        }
        // A missing original date counts as postponed.
        return originDate == null || adjustDate.compareTo(originDate) > 0 ? '1' : '2';
    }

    /**
     * 供应单据上的可用日期字段（分录.字段，或表头字段）：采购订单取组织的计划运算系统参数 fieldtag，其他供应单据取其数据源
     * 字段映射（mrp_billfieldtransfer）中映射到日期的源字段；都没有时为 null
     */
    public static String getSupplyDateField(String entity, long orgId) {
        if (!PURORDER.equals(entity)) {
            // For bills other than purchase orders, the source field mapped to the date field in
            // mrp_billfieldtransfer is used; it may be a header field or entry.field.
            DynamicObject mapping = QueryServiceHelper.queryOne("mrp_billfieldtransfer", "entryentity.sourcefieldflag sourcefieldflag",
                    new QFilter[]{new QFilter("srcbill", "=", entity), new QFilter("entryentity.destfieldflag", "=", RequireField.DATE.getName())});
            return mapping == null ? null : mapping.getString("sourcefieldflag");
        }
        Object tag = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(MRP_APP, orgId)).get("fieldtag");
        // A missing or empty fieldtag falls back to deliverydate.
        String field = tag == null || tag.toString().isEmpty() ? PURORDER_DATE : tag.toString();
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entity);
        // Header fields are checked first, then each entry; the first entry with the field wins
        // and is returned as its key plus the field name.
        if (type.getProperty(field) != null) {
            return field;
        }
        for (Map.Entry<String, DynamicObjectType> entry : type.getAllEntities().entrySet()) {
            if (entry.getValue().getProperty(field) != null) {
                return entry.getKey() + '.' + field;
            }
        }
        return null;
    }

    /** 按单据编号加载供应单据 */
    public static DynamicObject loadSupplyBill(String entity, String billno) {
        return BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter[]{new QFilter("billno", "=", billno)});
    }

    /** 日期字段所在的行：表头字段为单据本身，分录字段为序号为 lineno 的分录行，不存在时为 null */
    public static DynamicObject getSupplyLine(DynamicObject bill, String dateField, String lineno) {
        // A name without a dot is a header field, so the bill itself holds the date.
        if (dateField.indexOf('.') < 0) {
            return bill;
        }
        for (DynamicObject line : bill.getDynamicObjectCollection(dateField.split("\\.")[0])) {
            // lineno is compared as text with seq, so 3 matches seq 3 but 03 does not.
            if (String.valueOf(line.getInt("seq")).equals(lineno)) {
                return line;
            }
        }
        return null;
    }

    public static String getFieldString(Row row, String field) {
        Object value = row.get(field);
        // Null becomes an empty string.
        return value == null ? "" : value.toString();
    }

    public static String getShortDateStr(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String getLongDateStr(Date date) {
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }
}
