/*
 * Applies one batch of imported spreadsheet rows to mrp_adjustsuggest. importData checks each row
 * in turn and either edits an existing suggestion found by entry number in adjustMap or builds a
 * new one from a supply-bill line through newAdjust. It then sets the adjust date, cause,
 * scheduler, suggestion type and dealer, and saves all accepted records in one call at the end.
 * Each row ends in either the error map or the success map under its Excel row number. paramsMap,
 * adjustMap and unReleaseMap are updated as new suggestions are made, so the next entry number and
 * the one-open-suggestion-per-bill-line check carry into later calls that pass the same maps.
 */
package kd.mmc.mrp.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 调整建议导入：行号不为空时修改该行号的调整建议，为空时按供应单据行新增调整建议。
 */
public class AdjustImportHelper {

    private static final String BIZ = "mmc-mrp-business";

    private AdjustImportHelper() {
    }

    /**
     * 导入一批行，返回 errMsgMap 和 successMsgMap（Excel 行号 -> 信息）。新增的调整建议从 paramsMap 的 count 起编行号，
     * 并加入 adjustMap 和 unReleaseMap，后续批次可见。
     */
    public static Map<String, Map<String, String>> importData(List<Map<String, String>> rows, DynamicObject calculateLog,
            Map<String, Integer> paramsMap, Map<String, DynamicObject> adjustMap, Map<String, DynamicObject> unReleaseMap) {
        Map<String, String> errMsgMap = new HashMap<>(rows.size());
        Map<String, String> successMsgMap = new HashMap<>(rows.size());
        List<DynamicObject> saves = new ArrayList<>(rows.size());
        // Today is cut to midnight, so an adjust date equal to today passes the check below.
        Date today = AdjustSuggestHelper.getFormDate(new Date(), "yyyy-MM-dd");
        // Scheduler numbers of the whole batch are resolved up front in one query.
        Map<String, Object> schdulerIds = getSchdulerIds(rows);
        for (Map<String, String> row : rows) {
            String rowNo = row.get("rowNo");
            String adjustDateStr = row.get("adjustdate");
            // The literal value error in the date cell is reported as a format error.
            if ("error".equals(adjustDateStr)) {
                errMsgMap.put(rowNo, ResManager.loadKDString("调整可用日期格式错误。", "AdjustImportHelper_0", BIZ));
                continue;
            }
            // Blank means no adjust date, which later gives suggestion type 0. Text that does not
            // parse throws from getFormDate, which is not caught here, so the call ends before
            // anything is saved.
            Date adjustDate = StringUtils.isBlank(adjustDateStr) ? null : AdjustSuggestHelper.getFormDate(adjustDateStr, "yyyy-MM-dd");
            if (adjustDate != null && adjustDate.compareTo(today) < 0) {
                errMsgMap.put(rowNo, ResManager.loadKDString("调整可用日期不能小于当前日期。", "AdjustImportHelper_1", BIZ));
                continue;
            }
            Object schduler = null;
            // A blank scheduler leaves schduler null, and that null is written to the suggestion
            // below.
            if (StringUtils.isNotBlank(row.get("schduler"))) {
                schduler = schdulerIds.get(row.get("schduler"));
                if (schduler == null) {
                    errMsgMap.put(rowNo, String.format(ResManager.loadKDString("计划员%s不存在。", "AdjustImportHelper_2", BIZ), row.get("schduler")));
                    continue;
                }
            }
            String entrySeq = row.get("entryseq");
            DynamicObject adjust;
            if (StringUtils.isNotBlank(entrySeq)) {
                // adjustMap is keyed by the entry number as text.
                adjust = adjustMap.get(entrySeq);
                if (adjust == null) {
                    errMsgMap.put(rowNo, String.format(ResManager.loadKDString("行号%s的调整建议不存在。", "AdjustImportHelper_3", BIZ), entrySeq));
                    continue;
                }
                // Released suggestions cannot be changed by import.
                if (adjust.getBoolean("releasestatus")) {
                    errMsgMap.put(rowNo, ResManager.loadKDString("调整建议已释放，不允许修改。", "AdjustImportHelper_4", BIZ));
                    continue;
                }
            } else {
                String error = checkNewRow(row, calculateLog, unReleaseMap);
                if (error != null) {
                    errMsgMap.put(rowNo, error);
                    continue;
                }
                // newAdjust takes an entry number from paramsMap only when the bill line is found.
                adjust = newAdjust(row, calculateLog, paramsMap);
                if (adjust == null) {
                    errMsgMap.put(rowNo, String.format(ResManager.loadKDString("供应单据%1$s第%2$s行不存在。", "AdjustImportHelper_5", BIZ),
                            row.get("billno"), row.get("lineno")));
                    continue;
                }
            }
            // Both dates are compared by day; an adjust date on the original day is rejected.
            Date originDate = adjust.getDate("origindate") == null ? null
                    : AdjustSuggestHelper.getFormDate(adjust.getDate("origindate"), "yyyy-MM-dd");
            if (adjustDate != null && originDate != null && adjustDate.compareTo(originDate) == 0) {
                errMsgMap.put(rowNo, ResManager.loadKDString("调整可用日期不能等于原可用日期。", "AdjustImportHelper_6", BIZ));
                continue;
            }
            // Set even when null, so editing with a blank date clears the adjust date and turns
            // the suggestion into a cancel.
            adjust.set("adjustdate", adjustDate);
            adjust.set("adjustcause", row.get("adjustcause"));
            adjust.set("schduler", schduler);
            // For example, an adjust date later than the original date gives 1, an earlier one
            // gives 2.
            adjust.set("adjustsuggest", AdjustSuggestHelper.getAdjustSuggest(adjustDate, originDate));
            adjust.set("dealer", RequestContext.get().getCurrUserId());
            adjust.set("dealdate", new Date());
            saves.add(adjust);
            if (StringUtils.isNotBlank(entrySeq)) {
                successMsgMap.put(rowNo, ResManager.loadKDString("修改成功。", "AdjustImportHelper_7", BIZ));
            } else {
                // New suggestions are registered so later rows of this and of later batches can
                // edit them or hit the open-line check.
                adjustMap.put(adjust.getString("entryseq"), adjust);
                // Same billno-lineno key that checkNewRow looks up.
                unReleaseMap.put(row.get("billno") + '-' + row.get("lineno"), adjust);
                successMsgMap.put(rowNo, String.format(ResManager.loadKDString("新增成功，行号为%s。", "AdjustImportHelper_8", BIZ),
                        adjust.getString("entryseq")));
            }
        }
        if (!saves.isEmpty()) {
            // One save for the whole batch; nothing is saved when no row was accepted.
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        }
        Map<String, Map<String, String>> result = new HashMap<>(2);
        result.put("errMsgMap", errMsgMap);
        result.put("successMsgMap", successMsgMap);
        return result;
    }

    /** 本批行中计划员编码 -> 用户 id，一次查询 */
    private static Map<String, Object> getSchdulerIds(List<Map<String, String>> rows) {
        Set<String> numbers = new HashSet<>();
        for (Map<String, String> row : rows) {
            if (StringUtils.isNotBlank(row.get("schduler"))) {
                numbers.add(row.get("schduler"));
            }
        }
        Map<String, Object> ids = new HashMap<>(numbers.size());
        if (!numbers.isEmpty()) {
            for (DynamicObject user : QueryServiceHelper.query("bos_user", "id,number",
                    new QFilter[]{new QFilter("number", "in", numbers)})) {
                // putIfAbsent keeps the first user returned for a repeated number.
                ids.putIfAbsent(user.getString("number"), user.get("id"));
            }
        }
        return ids;
    }

    /** 新增行的必填项、计划运算号和未释放的同一采购订单行 */
    private static String checkNewRow(Map<String, String> row, DynamicObject calculateLog, Map<String, DynamicObject> unReleaseMap) {
        if (StringUtils.isBlank(row.get("plannum")) || StringUtils.isBlank(row.get("billtype"))
                || StringUtils.isBlank(row.get("billno")) || StringUtils.isBlank(row.get("lineno"))) {
            return ResManager.loadKDString("行号为空时，计划运算号、供应单据实体、单据编号、单据行号为必填项。", "AdjustImportHelper_9", BIZ);
        }
        // The run number in the file must equal the number of the run log passed in.
        if (!row.get("plannum").equals(calculateLog.getString("number"))) {
            return ResManager.loadKDString("计划运算号与当前界面的计划运算号不一致。", "AdjustImportHelper_10", BIZ);
        }
        if (unReleaseMap.containsKey(row.get("billno") + '-' + row.get("lineno"))) {
            return ResManager.loadKDString("该供应单据行已有未释放的调整建议。", "AdjustImportHelper_11", BIZ);
        }
        return null;
    }

    /** 按供应单据行新建调整建议，单据实体可写编码或名称；单据行不存在时为 null */
    private static DynamicObject newAdjust(Map<String, String> row, DynamicObject calculateLog, Map<String, Integer> paramsMap) {
        // The bill entity may be given by its number or by its name.
        QFilter typeFilter = new QFilter("number", "=", row.get("billtype")).or(new QFilter("name", "=", row.get("billtype")));
        DynamicObject billType = QueryServiceHelper.queryOne("bos_entityobject", "id", new QFilter[]{typeFilter});
        if (billType == null) {
            return null;
        }
        String entity = billType.getString("id");
        DynamicObject bill = AdjustSuggestHelper.loadSupplyBill(entity, row.get("billno"));
        // A missing bill, or no available-date field for it, leads to a null line and the
        // bill-line error in importData.
        String dateField = bill == null ? null : AdjustSuggestHelper.getSupplyDateField(entity, bill.getLong("org.id"));
        DynamicObject line = dateField == null ? null : AdjustSuggestHelper.getSupplyLine(bill, dateField, row.get("lineno"));
        if (line == null) {
            return null;
        }
        // paramsMap must hold count; the value taken is the new entry number, and count is then
        // raised by one, so with count 12 the suggestion gets 12 and count becomes 13.
        int entrySeq = paramsMap.get("count");
        paramsMap.put("count", entrySeq + 1);
        DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject(AdjustSuggestHelper.ENTITY);
        adjust.set("plannum", calculateLog.getLong("id"));
        adjust.set("entryseq", entrySeq);
        adjust.set("billtype", entity);
        adjust.set("billno", row.get("billno"));
        adjust.set("lineno", row.get("lineno"));
        adjust.set("supplyorg", bill.get("org"));
        adjust.set("supplier", bill.get("supplier"));
        adjust.set("materiel", line.get("material"));
        adjust.set("qty", line.get("qty"));
        // Drops the entry prefix: items.deliverydate gives deliverydate; a header field has no
        // dot, indexOf gives -1, and the whole name is kept.
        adjust.set("origindate", line.get(dateField.substring(dateField.indexOf('.') + 1)));
        adjust.set("releasestatus", false);
        adjust.set("creator", RequestContext.get().getCurrUserId());
        adjust.set("createtime", new Date());
        return adjust;
    }
}
