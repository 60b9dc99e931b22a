/*
 * Drives the plan-order change-log list and the lists that open it. filterContainerInit turns the
 * useorgIdFilter custom parameter into the default of the proorpurorg filter column. The change
 * operation is gated by beforeChange, which may ask for confirmation. confirmCallBack then sets
 * the ischeck page-cache flag and reruns change, and beforeChange consumes that flag to skip its
 * checks once. The tblshowchangelog button collects the selected keys and orgs, checks view
 * permission through filterOrgPermission and opens the log list in a new tab, while
 * changelogdetail opens the current log row in a modal view.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.validate.BillStatus;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 计划订单变更日志列表
 */
public class XPlanOrderChangeLogListPlugin extends AbstractListPlugin {

    private static final String CHANGE = "change";

    private static final String CHANGECONFIRMCALLBACK = "changeConfirmCallBack";

    /**
     * Page-cache key whose value "true" marks the next change run as already confirmed;
     * confirmCallBack sets it and beforeChange removes it.
     */
    private static final String ISCHECK = "ischeck";

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        Object customParam = getView().getFormShowParameter().getCustomParam("billFormId");
        // Runs only when no billFormId parameter is given or it names the change-log bill; for
        // other bills super is not called and the filter columns keep their defaults.
        if (null != customParam && !StringUtils.equals("mrp_xplanorderlog", customParam.toString())) {
            return;
        }
        super.filterContainerInit(args);
        // 获取自定义过滤参数
        List<Object> produceOrgIdFilter = (List<Object>)getView().getFormShowParameter().getCustomParam("useorgIdFilter");
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (!StringUtils.equals("proorpurorg", fieldName)) {
                continue;
            }
            List<Object> defaultValues = filterColumn.getDefaultValues();
            // Defaults are replaced only when the column already has some and the opener passed
            // orgs. For example, ["101"] gives a default of 101, while ["101","102"] leaves the
            // column with no default.
            if (!defaultValues.isEmpty() && null != produceOrgIdFilter) {
                defaultValues.clear();
                // 仅一个组织时作为默认过滤值
                if (produceOrgIdFilter.size() == 1) {
                    String produceOrgId = produceOrgIdFilter.get(0).toString();
                    filterColumn.setDefaultValue(produceOrgId);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate)e.getSource();
        if (op == null) {
            return;
        }
        String key = op.getOperateKey();
        if (StringUtils.equalsIgnoreCase(key, CHANGE)) {
            beforeChange(e);
        }
    }
    
    
    private void beforeChange(BeforeDoOperationEventArgs e) {
        // 确认继续变更后再次执行时跳过校验
        String isCheck = getPageCache().get(ISCHECK);
        // The flag is one-shot: removing it here means the next change started by the user is
        // checked again.
        if ("true".equals(isCheck)) {
            getPageCache().remove(ISCHECK);
            return;
        }
        ListSelectedRowCollection listSelectedRows = e.getListSelectedData();
        // A single selected row, or none, skips this check.
        if (listSelectedRows == null || listSelectedRows.size() <= 1) {
            return;
        }
        List<String> errmsg = new ArrayList<>();
        StringBuilder errStr = new StringBuilder();
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            String billNo = listSelectedRow.getBillNo();
            String billStatus = listSelectedRow.getBillStatus();
            // Only bills in status C pass; each other bill cancels the operation and adds one
            // message naming its bill number.
            if (!billStatus.equals(BillStatus.C.name())) {
                e.cancel = true;
                String msg = String.format(
                    ResManager.loadKDString("%s：单据状态要为已审核状态，才允许变更。", "XPlanOrderChangeLogListPlugin_0",
                        "mmc-mrp-formplugin", new Object[0]),
                    billNo);
                errmsg.add(msg);
                errStr.append(msg).append("\r\n");
            }
        }
        // For example, 3 selected and 3 failing shows the failure text, while 3 selected and 1
        // failing asks whether to go on. Either way this run is already cancelled.
        if (errmsg.size() == listSelectedRows.size() && errmsg.size() >= 1) {
            getView().showMessage(ResManager.loadKDString("变更失败", "XPlanOrderChangeLogListPlugin_1",
                "mmc-mrp-formplugin", new Object[0]), errStr.toString(), MessageTypes.Default);
        } else if (errmsg.size() != listSelectedRows.size() && errmsg.size() >= 1) {
            getView().showConfirm(String.format(
                ResManager.loadKDString("存在%s条状态不为已审核的数据，不允许变更，是否继续变更其他数据?", "XPlanOrderChangeLogListPlugin_2",
                    "mmc-mrp-formplugin", new Object[0]),
                errmsg.size()), MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(CHANGECONFIRMCALLBACK, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (CHANGECONFIRMCALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Set before invokeOperation so the rerun of change skips beforeChange's status
                // check entirely.
                getPageCache().put(ISCHECK, "true");
                getView().invokeOperation(CHANGE);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 变更日志按钮
        if (!StringUtils.equals("tblshowchangelog", evt.getOperationKey())) {
            return;
        }
        // 获取选中行
        ListSelectedRowCollection listSelectedData = this.getSelectedRows();
        if (listSelectedData.isEmpty()) {
            return;
        }

        // 单据主键id
        List<Long> entryKeyValues = new ArrayList<Long>();
        // 单据主组织id
        List<Long> entryOrgValues = new ArrayList<Long>();
        for (ListSelectedRow listSelectedRow : listSelectedData) {
            Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
            long mainOrgId = listSelectedRow.getMainOrgId();
            // Org ids are de-duplicated while a key is kept for every row, so two rows of org 101
            // give one org and two keys.
            if (!entryOrgValues.contains(mainOrgId)) {
                entryOrgValues.add(mainOrgId);
            }
            entryKeyValues.add(Long.parseLong(primaryKeyValue.toString()));
        }
        // 组织验证
        boolean filterOrgPermission = filterOrgPermission(entryOrgValues);
        if (!filterOrgPermission) {
            getView().showMessage(ResManager.loadKDString("您没有“计划订单变更日志”查看权，请联系管理员。", "XPlanOrderChangeLogListPlugin_3",
                    "mmc-mrp-formplugin", new Object[0]));
            return;
        }

        ListView view = (ListView)getView();
        String billFormId = view.getBillFormId();
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 变更日志在主界面新页签打开
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();

        String filterName = "srcbillid"; // 来源单据id
        // Plan-order logs are matched on xbillid; logs opened from any other bill list are matched
        // on srcbillid.
        if (StringUtils.equals("mrp_xplanorder", billFormId)) {
            filterName = "xbillid"; // 计划订单
        }
        // Matches the logs of every selected bill, including bills whose org was removed by the
        // permission check.
        QFilter entryFilter = new QFilter(filterName, "in", entryKeyValues);
        filters.add(entryFilter);
        // 设置自定义有权的组织参数，供列表过滤默认值
        listShowParameter.setCustomParam("useorgIdFilter", entryOrgValues);
        listShowParameter.setFormId("bos_list"); // 变更日志为标准列表
        listShowParameter.setBillFormId("mrp_xplanorderlog");
        view.showForm(listShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("changelogdetail".equals(afterDoOperationEventArgs.getOperateKey())) {
            BillList billList = this.getView().getControl("billlistap");
            ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
            // With no current row or no key there is nothing to open.
            if (lsr == null || lsr.getPrimaryKeyValue() == null) {
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(lsr.getPrimaryKeyValue()); // 单据pkid
            billShowParameter.setFormId("mrp_xplanorderlog");
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal); // 以模态窗口查看变更日志
            billShowParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(billShowParameter);
        }
    }

    private boolean filterOrgPermission(List<Long> entryOrgValues) {
        // The permission cache is cleared first so the org list below is read fresh.
        PermissionServiceHelper.clearAllCache();
        // 验证权限
        Long userId = RequestContext.get().getCurrUserId(); // 当前用户id
        String appId = ShowFormHelper.getBizAppId(getView().getFormShowParameter()); // 当前业务应用id
        String permItemId = "47150e89000000ac";
        // 获取当前用户有权限的所有组织
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(userId, appId,
            "mrp_xplanorderlog", permItemId);
        // 如果有权限的组织为所有组织时，直接返回true
        if (allPermOrgs.hasAllOrgPerm()) {
            return allPermOrgs.hasAllOrgPerm();
        }
        Iterator<Long> iterator = entryOrgValues.iterator();
        List<Long> allPermissionOrgs = allPermOrgs.getHasPermOrgs();
        while (iterator.hasNext()) {
            // 无权的组织从列表中移除，只剩一个无权组织时返回false
            Long produceOrgId = iterator.next();
            // An org without permission is removed unless it is the last one left, which returns
            // false. For example, [A denied, B allowed] removes A and returns true with [B], while
            // [A denied, B denied] removes A, leaves B alone and returns false. So false means no
            // selected org is permitted.
            if (!allPermissionOrgs.contains(produceOrgId)) {
                if (entryOrgValues.size() == 1) {
                    return false;
                }
                iterator.remove();
            }
        }
        return true;
    }
}
