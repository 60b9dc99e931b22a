/*
 * List plugin for collaborative planning orders that limits organization filters to the plan-view
 * organizations and keeps the user's row selection across the invalid operation. For the invalid
 * operation, beforeDoOperation stores the selected primary keys as JSON in the page cache.
 * afterDoOperation then reads them back, reselects those rows on the billlistap list and refreshes
 * it. The two hooks share state only through the cacheSelectRow page-cache key, so the before step
 * must store a selection for the after step to restore one.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.EntityOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;

/**
 * @Description 协同计划订单列表运行插件
 */
public class CollaboPlanOrderList extends AbstractListPlugin {

    /**
     * Operation key checked in both the before and after hooks; only this operation caches and
     * restores the selected rows.
     */
    private static final String KEY_INVALID = "invalid";
    private static final String CACHE_SELECT_ROW = "cacheSelectRow";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 筛选组织 设置用户被授权的所有组织
        for (FilterColumn filterColumn : args.getFilterContainerInitEvent().getCommonFilterColumns()) {
            CommonFilterColumn columnFilter = (CommonFilterColumn)filterColumn;
            // Only the first common filter column whose field name starts with org gets the
            // plan-view organization filter; the break leaves any later org columns as they are.
            if (columnFilter.getFieldName().startsWith("org")) {
                PlanViewOrgHelper.setPlanViewOrgFilter(columnFilter, "mrp_collaborativeorder", "mrp");
                break;
            }
        }
    }


    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 筛选组织 设置用户被授权的所有组织
        String field = args.getFieldName();
        if(field != null && field.startsWith("org")) {
            // The F7 picker for an org field is limited to ids in the plan-view organization set,
            // in line with the common filter set up in filterContainerInit.
            Set<Long> orgIds = PlanViewOrgHelper.getOrgIdsByPlanView();
            QFilter orgFilter = new QFilter("id", QFilter.in, orgIds);
            args.addCustomQFilter(orgFilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Operations raised by any source other than EntityOperate have no operate key to check,
        // so they pass through unchanged.
        if (!(args.getSource() instanceof EntityOperate)) {
            return;
        }
        EntityOperate operate = (EntityOperate)args.getSource(); // 获取操作对象
        String operateKey = operate.getOperateKey(); // 获取Key

        if (KEY_INVALID.equals(operateKey)) {
            // 协同订单列表 作废按钮操作
            cacheSelectRowBeforeInvalid(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 获取操作标识
        String operateKey = args.getOperateKey();
        // 当操作为作废
        if (KEY_INVALID.equals(operateKey)) {
            // 设置选中行
            selectRowAfterInvalid();
        }
    }

    /**
     *  协同订单列表 作废操作之前 先缓存用户所选行
     *
     * @param args 事件
     */
    private void cacheSelectRowBeforeInvalid(BeforeDoOperationEventArgs args) {
        // 操作前缓存选中行
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Only primary keys are kept, so selecting two rows stores a JSON array of two ids.
        List<Object> selectRowIdList = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        String selectRowStr = SerializationUtils.toJsonString(selectRowIdList);
        this.getPageCache().put(CACHE_SELECT_ROW, selectRowStr);
    }

    /**
     *  协同订单列表 作废操作之后 设置用户之前选中行
     */
    private void selectRowAfterInvalid() {
        // 获取缓存的选中行
        String cacheSelectRowStr = this.getPageCache().get(CACHE_SELECT_ROW);
        if (StringUtils.isBlank(cacheSelectRowStr)) {
            return;
        }
        // Keys are read back as Long; a missing or empty list means nothing was selected, so no
        // selection is restored.
        List<Long> cacheSelectRowIdList = SerializationUtils.fromJsonStringToList(cacheSelectRowStr, Long.class);
        if(cacheSelectRowIdList == null || cacheSelectRowIdList.isEmpty()){
            return;
        }
        // Rows are rebuilt from the ids alone, so each ListSelectedRow carries only its primary
        // key.
        ListSelectedRowCollection  selectedRows = new ListSelectedRowCollection();
        for (Long selectRowId : cacheSelectRowIdList) {
            selectedRows.add(new ListSelectedRow(selectRowId));
        }

        // 重新设置选中行
        BillList billListAp = this.getControl("billlistap");
        billListAp.putSelectedRows(selectedRows);
        billListAp.refresh();

    }

}
