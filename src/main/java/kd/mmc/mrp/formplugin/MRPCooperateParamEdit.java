/*
 * Edits a collaboration parameter bill whose organisation fields are tied to the
 * "PlanSchemeDefault" organisation view. On new data, it fills in the create organisation, the use
 * organisation and the control strategy. On each bind, the use organisation is copied from the
 * create organisation. Its id goes into the form's custom param "useorgId" and, when the parent is
 * a list view, into the parent's page cache under "createOrg". The F7 pickers for demand and
 * create organisation are limited to organisations in that view.
 */
package kd.mmc.mrp.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.mrp.common.util.DynamicObjDataUtil;

/**
 * <p>Title:MRPCooperateParamEdit</p>
 * 功能：协同配置参数维护编辑界面插件
 */
public class MRPCooperateParamEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String	PLAN_VIEW_NUMBER = "PlanSchemeDefault";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit demandOrg = this.getControl("demandorg");
        // A listener is registered only for the controls that exist on the form, so a missing
        // field simply gets no F7 filtering.
        if(demandOrg!=null) demandOrg.addBeforeF7SelectListener(this);
        BasedataEdit createorg = this.getControl("createorg");
        if(createorg!=null) createorg.addBeforeF7SelectListener(this);
    }

    /**
     * Chooses the context organisation if it is in the view, otherwise the first organisation in
     * the view. For example, with view [100, 200] and context org 300, createorg_id is set to 100
     * and 100 is returned. An empty view returns 0 and leaves createorg untouched.
     */
    public Long setCreateOrg(DynamicObject org){
        // 方案视图中的所有组织且不允许使用复合组织
        List<Long> orgs = OrgUnitServiceHelper.getAllOrgByViewNumber(PLAN_VIEW_NUMBER, false);
        Long orgId = 0L;
        // 若组织集合中不包含当前用户上下文组织，赋值第一个组织
        if (orgs.size() > 0) {
            Long nowOrg = RequestContext.get().getOrgId();
            if (!orgs.contains(nowOrg)) {
                nowOrg = orgs.get(0);
            }
            // 创建组织赋值
            this.getModel().setValue("createorg", org);
            // The object passed in is the context organisation, but the id written here can be the
            // first view organisation instead.
            this.getModel().setValue("createorg_id", nowOrg);
            orgId = nowOrg;
        }
        return orgId;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 默认创建组织
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "createorg");
        Long orgId = 0L;
        // If the model already has a createorg, orgId stays 0. The use organisation is still set
        // from it, but setCache then skips, leaving the caching to afterBindData.
        if (org == null) {
            // 已选择视图为方案视图，且用户上下文组织在方案视图内，则获取当前用户上下文组织
            org = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getOrgId()), "bos_org");
            orgId = setCreateOrg(org);
        }
        this.getModel().setValue("useorg", org);
        this.getModel().setValue("useorg_id", orgId);

        String entityKey = this.getView().getEntityId();
        // A blank entity id falls back to this bill's key, so the default control strategy is
        // still looked up.
        if (StringUtils.isBlank(entityKey)) {
            entityKey = "mrp_cooperate_param";
        }

        DynamicObject defCtrlStrDO = BaseDataServiceHelper.getDefaultCtrlStrtgy(entityKey);
        String ctrlStrategy = "";
        // If there is no default control strategy record, the strategy is set to "5".
        if (defCtrlStrDO == null) {
            ctrlStrategy = "5";
        } else {
            ctrlStrategy = DynamicObjDataUtil.getDynamicObjectStringData(defCtrlStrDO, "defaultctrlstrategy");
        }
        this.getModel().setValue("ctrlstrategy", ctrlStrategy);
        // 设置缓存
        setCache(orgId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 使用组织取创建组织
        DynamicObject org = DynamicObjDataUtil.getDataModelDynamicObjectData(getModel(), "createorg");
        // The create organisation's primary key is the id that gets cached. setCache ignores it
        // when it is zero or below.
        Long orgID = DynamicObjDataUtil.getDynamicObjectPK(org);
        getModel().setValue("useorg", org);
        setCache(orgID);
    }

    /**
     * 设置当前页面和缓存中的组织参数
     */
    private void setCache(Long orgId) {
        // Non-positive ids are dropped, so nothing is stored when setCreateOrg found no
        // organisation in the view.
        if (orgId <= 0) return;
        getView().getFormShowParameter().setCustomParam("useorgId", orgId.toString());
        IFormView pView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
        if (pView == null) return;
        // "createOrg" is written only when the parent found by page id is a list view. Any other
        // parent keeps just the custom param.
        if (pView instanceof IListView) {
            IPageCache pageCache = pView.getService(IPageCache.class);
            //已选择上下文组织
            pageCache.put("createOrg", orgId.toString());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        FormShowParameter fsp = event.getFormShowParameter();
        if (fsp == null) return;
        // If the F7 opens with a plain form parameter, lfp stays null. Filters may be built but
        // are never applied.
        ListShowParameter lsp = fsp instanceof ListShowParameter ? (ListShowParameter) fsp : null;
        ListFilterParameter lfp = (lsp == null ? null : lsp.getListFilterParameter());

        List<QFilter> qFilterList = new ArrayList<>();
        if (StringUtils.equalsIgnoreCase("demandorg", key)) {
            // 获取方案视图内的所有组织
            List<Long> orgs = OrgUnitServiceHelper.getAllOrgByViewNumber(PLAN_VIEW_NUMBER,false);
            QFilter qFilter = new QFilter("id", "in", orgs);
            qFilterList.add(qFilter);
        } else if (StringUtils.equalsIgnoreCase("createorg", key)) {
            QFilter qFilterStatus = new QFilter("status", "=", "C");
            qFilterStatus.and(new QFilter("enable", "=", "1"));
            // 获取方案视图内的所有组织
            List<Long> orgs = OrgUnitServiceHelper.getAllOrgByViewNumber(PLAN_VIEW_NUMBER,false);
            QFilter qFilter = new QFilter("id", "in", orgs);
            // For createorg, any preset list filters are removed first and replaced with status
            // "C", enable "1" and view membership. For demandorg, the view filter is added to the
            // existing ones.
            if (lfp != null) lfp.getQFilters().clear();
            qFilterList.add(qFilterStatus);
            qFilterList.add(qFilter);
        }

        // Filters are applied only for the two org keys and only when the F7 is a list. Other
        // fields open unchanged.
        if (!qFilterList.isEmpty() && lfp != null) {
            lfp.getQFilters().addAll(qFilterList);
            lsp.setListFilterParameter(lfp);
            event.setFormShowParameter(lsp);
        }
    }


}
