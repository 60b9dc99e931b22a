/*
 * Opens the change-log list for the bill shown in the form from the tblshowchangelog toolbar
 * button. validateOrgPermission first checks whether the current user may view mrp_xplanorderlog
 * in the bill's proorpurorg org. On success, that check also adds the org filter and the
 * useorgIdFilter custom parameter to the same ListShowParameter. Only then is the bill-id filter
 * added and the log list shown.
 */
package kd.mmc.mrp.formplugin.planexecute;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 单据查看变更日志插件
 */
public class XPlanOrderChangeLogBillPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain"); // 给工具条按钮添加事件监听
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // 变更日志按钮
        if (!StringUtils.equals("tblshowchangelog", evt.getOperationKey())) {
            return;
        }
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage); // 变更日志在主界面新页签打开
        // 如果有权限，则为变更日志添加过滤条件
        List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
        // The check writes into filters and listShowParameter, so on success the list already
        // carries the org filter before the id filter is added below.
        boolean validateOrgPermission = validateOrgPermission(listShowParameter, filters); // 组织权限验证，如果没权限，则不为变更日志添加过滤条件
        if (!validateOrgPermission) {
            getView().showMessage(ResManager.loadKDString("您没有“计划订单变更日志”查看权，请联系管理员。", "XPlanOrderChangeLogBillPlugin_0",
                    "mmc-mrp-formplugin", new Object[0]));
            return;
        }
        IFormView view = getView();
        String entityId = view.getEntityId();
        Object pkValue = this.getModel().getDataEntity().getPkValue(); // 单据主键
        String idFilterName = "srcbillid"; // 来源单据id
        // Logs of a plan order are matched on xbillid, and logs opened from any other entity on
        // srcbillid. For example, a mrp_xplanorder bill with pk 1001 gets xbillid = 1001.
        if (StringUtils.equals("mrp_xplanorder", entityId)) {
            idFilterName = "xbillid"; // 计划订单
        }
        // The primary key must print as a decimal long, or parseLong throws NumberFormatException.
        filters.add(new QFilter(idFilterName, "=", Long.parseLong(pkValue.toString())));
        listShowParameter.setFormId("bos_list"); // 变更日志为标准列表
        listShowParameter.setBillFormId("mrp_xplanorderlog");
        view.showForm(listShowParameter);
    }

    /**
     * 验证用户组织权限
     */
    private boolean validateOrgPermission(ListShowParameter listShowParameter, List<QFilter> filters) {
        // Assumes the form has a proorpurorg field holding an org; an empty org counts as no
        // permission.
        DynamicObject org = (DynamicObject)this.getModel().getValue("proorpurorg");
        // With no org the log cannot be scoped, so this counts as no permission and nothing is
        // added to the filters.
        if (org == null) {
            return false;
        }
        Object orgPkValue = org.getPkValue();
        // 验证权限
        Long userId = RequestContext.get().getCurrUserId(); // 当前用户id
        String appId = ShowFormHelper.getBizAppId(getView().getFormShowParameter()); // 当前业务应用id
        String permItemId = "47150e89000000ac";
        long produceOrgId = Long.parseLong(orgPkValue.toString());
        int checkPermission = PermissionServiceHelper.checkPermission(userId, produceOrgId, appId,
                "mrp_xplanorderlog", permItemId);
        // Only a result of 1 counts as granted.
        if (checkPermission != 1) {
            return false;
        }
        // 当前计划订单组织过滤
        QFilter orgFilter = new QFilter("proorpurorg", "=", orgPkValue);
        filters.add(orgFilter);
        // 设置自定义组织参数，供列表过滤默认值
        List<String> orgPkValues = new ArrayList<String>();
        orgPkValues.add(orgPkValue.toString());
        // A one-element list, which XPlanOrderChangeLogListPlugin.filterContainerInit turns into
        // the default value of the proorpurorg filter column.
        listShowParameter.setCustomParam("useorgIdFilter", orgPkValues);
        return true;
    }

}
