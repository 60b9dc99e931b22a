/*
 * Builds the QFilter that limits which mrp_adjustsuggest rows are shown, from the form's
 * isshowhistory, planno and schdulers fields. getFilters adds a plannum clause unless history is
 * shown, then a scheduler clause when any are chosen; getIds turns a single or multi-select value
 * into ids.
 */
package kd.mmc.mrp.business.helper;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

/**
 * 调整建议界面过滤条件：计划运算号、计划员、显示历史
 */
public class AdjustFilterHelper {

    private AdjustFilterHelper() {
    }

    /**
     * 按调整建议界面的过滤字段构建 mrp_adjustsuggest 的过滤条件。勾选显示历史时不限计划运算号；
     * 否则取所选计划运算号，未选时取最新运算日志。
     */
    public static QFilter getFilters(IFormView adjustSuggestView) {
        IDataModel model = adjustSuggestView.getModel();
        // 1 = 1 lets each clause be added with and, and matches every row when none is added.
        QFilter filter = new QFilter("1", "=", 1);
        Object history = model.getValue("isshowhistory");
        if (!Boolean.TRUE.equals(history)) {
            DynamicObject log = (DynamicObject) model.getValue("planno");
            // With no run chosen and no run log found, logId is 0 and only rows whose plannum is 0
            // match.
            long logId = log == null ? AdjustSuggestHelper.getLastCaculateLog() : log.getLong("id");
            filter.and(new QFilter("plannum", "=", logId));
        }
        Set<Long> schdulerIds = getIds(model.getValue("schdulers"));
        if (!schdulerIds.isEmpty()) {
            filter.and(new QFilter("schduler", "in", schdulerIds));
        }
        return filter;
    }

    /** 单选或多选基础资料的 id */
    private static Set<Long> getIds(Object value) {
        Set<Long> ids = new HashSet<>();
        if (value instanceof DynamicObject) {
            ids.add(((DynamicObject) value).getLong("id"));
        } else if (value instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) value) {
                DynamicObject user = row.getDynamicObject("fbasedataid");
                // Multi-select rows hold the picked record under fbasedataid; the row's own id is
                // used when that is empty.
                ids.add(user == null ? row.getLong("id") : user.getLong("id"));
            }
        }
        return ids;
    }
}
