/*
 * Releases MRP adjust suggestions to their supply bills. releaseData loads the suggestions by id
 * and passes each to release. release finds the supply bill line through AdjustSuggestHelper and,
 * for any suggestion other than "0", writes the adjust date into the line and saves the bill. A
 * suggestion is marked released and saved only when release returns no reason, and each requested
 * id ends up under success or error.
 */
package kd.mmc.mrp.mservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.business.helper.AdjustSuggestHelper;

/**
 * 调整建议服务（mmc/mrp IAdjustSuggestService）：释放调整建议到供应单据
 */
public class AdjustSuggestServiceImpl {

    private static final String BIZ = "mmc-mrp-business";

    /**
     * 释放：提前或延后的建议把调整可用日期写到供应单据（行）的可用日期字段，取消的建议不改单据；释放成功的建议标记为已释放。
     *
     * @return "success" 释放成功的 id 列表，"error" 失败的 id -> 原因
     */
    public Map<String, Object> releaseData(List<Long> ids) {
        List<Long> success = new ArrayList<>(ids.size());
        Map<Long, String> error = new HashMap<>();
        DynamicObject[] adjusts = BusinessDataServiceHelper.load(AdjustSuggestHelper.ENTITY,
                "id,supplyorg,billtype,billno,lineno,adjustdate,adjustsuggest,releasestatus,releases,dealer,dealdate",
                new QFilter[]{new QFilter("id", "in", ids)});
        // Each suggestion is handled on its own, so a failure records its reason and the loop goes
        // on with the rest.
        for (DynamicObject adjust : adjusts) {
            String message = release(adjust);
            if (message != null) {
                error.put(adjust.getLong("id"), message);
                continue;
            }
            // This is reached only after release returned null, that is after the supply bill, if
            // it needed a change, was saved; the current user and time are kept as handler.
            adjust.set("releasestatus", true);
            adjust.set("releases", '1');
            adjust.set("dealer", RequestContext.get().getCurrUserId());
            adjust.set("dealdate", new Date());
            SaveServiceHelper.update(adjust);
            success.add(adjust.getLong("id"));
        }
        // Any id absent from both results matched no loaded suggestion and is reported as not
        // existing.
        for (Long id : ids) {
            if (!success.contains(id) && !error.containsKey(id)) {
                error.put(id, ResManager.loadKDString("调整建议不存在", "AdjustSuggestServiceImpl_0", BIZ));
            }
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("success", success);
        result.put("error", error);
        return result;
    }

    /** 改供应单据，失败时返回原因 */
    private String release(DynamicObject adjust) {
        // An already released suggestion is refused, so repeating a call with the same ids reports
        // errors instead of writing the bill again.
        if (adjust.getBoolean("releasestatus")) {
            return ResManager.loadKDString("调整建议已释放", "AdjustSuggestServiceImpl_1", BIZ);
        }
        DynamicObject billType = adjust.getDynamicObject("billtype");
        // The bill type's id serves as the supply bill's entity name; without a bill type the
        // entity and date field stay null, and the reason names null.
        String entity = billType == null ? null : billType.getString("id");
        String dateField = entity == null ? null : AdjustSuggestHelper.getSupplyDateField(entity, adjust.getLong("supplyorg.id"));
        if (dateField == null) {
            return String.format(ResManager.loadKDString("供应单据实体%s不支持释放", "AdjustSuggestServiceImpl_2", BIZ), entity);
        }
        DynamicObject bill = AdjustSuggestHelper.loadSupplyBill(entity, adjust.getString("billno"));
        // A bill that cannot be loaded by billno gives the same missing-line reason as a missing
        // line.
        DynamicObject line = bill == null ? null : AdjustSuggestHelper.getSupplyLine(bill, dateField, adjust.getString("lineno"));
        if (line == null) {
            return String.format(ResManager.loadKDString("供应单据%1$s第%2$s行不存在", "AdjustSuggestServiceImpl_3", BIZ),
                    adjust.getString("billno"), adjust.getString("lineno"));
        }
        // Suggestion "0" leaves the bill untouched but still counts as released.
        if (!"0".equals(adjust.getString("adjustsuggest"))) {
            // The date field is entry-qualified, so the text after the first dot names the field
            // on the line, e.g. "entry.date" gives "date"; with no dot, indexOf gives -1 and the
            // whole name is kept.
            line.set(dateField.substring(dateField.indexOf('.') + 1), adjust.getDate("adjustdate"));
            SaveServiceHelper.update(bill);
        }
        return null;
    }
}
