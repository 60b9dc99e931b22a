/*
 * Turns clicks in a home-page guide's custom control into navigation between planning forms. When
 * the form is first created, it sends the control an "init" action and a flag for whether the
 * language is English. After that, the control raises "toPage" events, and the event argument (a
 * code from "1" to "13") picks the target to open. A target opens in one of three ways: as a plain
 * form, as a bill list, or as a resource-register list with type filters. The base-configuration
 * form is the one exception: it opens modally with the "home" callback, and the form id it returns
 * on close goes back through the same open helpers.
 */
package kd.mmc.mrp.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 类名：HomePageGuidePlugin
 *
 * 服务点击事件
 */

public class HomePageGuidePlugin extends AbstractFormPlugin {
    /**
     * customEvent navigates only for events with this name; it ignores any other event the control
     * raises.
     */
    private static final String	TOPAGE = "toPage";
    //view初始化调用
    //afterBindData会有多次调用的可能，afterCreateNewData只会在view第一次初始化的时候被调用
    @Override
    public void afterCreateNewData(EventObject e) {
        // If the form has no control with this key, no init data is sent and the control never
        // receives the "init" action.
        CustomControl control = getView().getControl("customcontrolap");
        if (control != null) {
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("action", "init");
            // The flag stays false unless the tag is exactly "en-US", so other English tags such
            // as "en-GB" still send false.
            paramsMap.put("isEnglish",false);
            if ("en-US".equals(Lang.get().getLangTag())) {
                paramsMap.put("isEnglish",true);
            }
            control.setData(paramsMap);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        if (TOPAGE.equals(e.getEventName())) {
            String eventArgs = e.getEventArgs();
            // "1" and "5" open plain forms. "7", "8" and "9" open the same resource-register list
            // and pass the code along as the sign that picks its filter. All other listed codes
            // open bill lists. An unlisted or null argument opens nothing.
            if ("1".equals(eventArgs)) {
                openorgschemeview("mrp_orgschemeview");
            }else if ("2".equals(eventArgs)){
                openBillPage("mpdm_demandgroup");
            }else if ("3".equals(eventArgs)){
                openBillPage("mrp_multiorgsupdem");
            }else if ("4".equals(eventArgs)){
                openBillPage("mrp_initdata");
            }else if ("5".equals(eventArgs)){
                openorgschemeview("mrp_homebaseconfigure");
            }else if ("6".equals(eventArgs)){
                openBillPage("mrp_billfieldtransfer");
            }else if ("7".equals(eventArgs)){
                openresourceregister("mrp_resourceregister_cf_n",eventArgs);
            }else if ("8".equals(eventArgs)){
                openresourceregister("mrp_resourceregister_cf_n",eventArgs);
            }else if ("9".equals(eventArgs)){
                openresourceregister("mrp_resourceregister_cf_n",eventArgs);
            }else if ("10".equals(eventArgs)){
                openBillPage("mrp_algoregister");
            }else if ("11".equals(eventArgs)){
                openBillPage("mrp_businessplan");
            }else if ("12".equals(eventArgs)){
                openBillPage("mrp_calplanconfig");
            }else if ("13".equals(eventArgs)){
                openBillPage("mrp_planprogram");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the "home" callback is handled, which the modal base configuration sets. Its return
        // value is used as a form id through toString(). For example, "mrp_demandpriority" opens
        // as a form in a new tab, while any id outside the three listed ones, such as
        // "mpdm_demandgroup", opens as a bill list.
        if ("home".equals(e.getActionId()) && e.getReturnData() != null) {
            Object returnData = e.getReturnData();//获取参数
            if (("mrp_exceptionshow".equals(returnData.toString())) || ("mrp_demandpriority".equals(returnData.toString()))
                    || ("mpdm_calendar_setting".equals(returnData.toString()))) {
                openorgschemeview(returnData.toString());
            } else {
                openBillPage(returnData.toString());
            }
        }
    }

    //弹出资源清单注册模型
    private void openresourceregister(String name,String sign) {
        // The sign chooses the list's type filter and caption: "7" gives type "02", "8" gives
        // "01", and "9" gives "03". Any other sign opens the list with no filter and the default
        // caption.
        ListShowParameter formShowParameter = new ListShowParameter();
        formShowParameter.setBillFormId(name);
        //打开样式，新窗口
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // This is the list held by the show parameter itself, so adding to it below filters the
        // list that opens.
        List<QFilter> qFilters = formShowParameter.getListFilterParameter().getQFilters();
        //需求资源
        if ("7".equals(sign)){
            //自定义参数，是否被控件识别
            formShowParameter.setCustomParam("type","02");
            formShowParameter.setCaption(ResManager.loadKDString("需求资源注册模型列表", "HomePageGuidePlugin_0", "mmc-mrp-formplugin", new Object[0]));
            QFilter qFilter = new QFilter("type","=","02");
            // The two filters are added as separate entries, so rows must match the type and also
            // have a businesstype of "01" or blank.
            QFilter businesstypeqFilter = new QFilter("businesstype","=","01").or("businesstype","=","");
            //在列表加上过滤条件
            qFilters.add(qFilter);
            qFilters.add(businesstypeqFilter);

            //供应资源
        }else if ("8".equals(sign)){
            formShowParameter.setCustomParam("type","01");
            formShowParameter.setCaption(ResManager.loadKDString("供应资源注册模型列表", "HomePageGuidePlugin_1", "mmc-mrp-formplugin", new Object[0]));
            QFilter qFilter = new QFilter("type","=","01");
            QFilter businesstypeqFilter = new QFilter("businesstype","=","01").or("businesstype","=","");
            qFilters.add(qFilter);
            qFilters.add(businesstypeqFilter);
            //BOM资源
        }else if ("9".equals(sign)){
            formShowParameter.setCustomParam("type","03");
            formShowParameter.setCaption(ResManager.loadKDString("BOM资源注册模型列表", "HomePageGuidePlugin_2", "mmc-mrp-formplugin", new Object[0]));
            QFilter qFilter = new QFilter("type","=","03");
            QFilter businesstypeqFilter = new QFilter("businesstype","=","01").or("businesstype","=","");
            qFilters.add(qFilter);
            qFilters.add(businesstypeqFilter);
        }
        //弹出界面
        getView().showForm(formShowParameter);

    }
//弹出组织方案窗体或者是基础配置窗体
    private void openorgschemeview(String name) {
        // Only "mrp_homebaseconfigure" opens modally with the "home" callback, so closedCallBack
        // only ever gets its return data. Every other form id opens in a new main tab with no
        // callback.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(name);
        if ("mrp_homebaseconfigure".equals(name)) {
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "home"));//设置返回数据
        } else {
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        }
        //弹出界面
        getView().showForm(formShowParameter);
    }

    //弹出单据
    private void openBillPage(String formId) {
        ListShowParameter formShowParameter = new ListShowParameter();
        //设置单据模板id
        formShowParameter.setBillFormId(formId);
        // The field-transfer and planning-program lists get the custom param isNew=true. Only the
        // planning program also gets the wizard caption.
        if ("mrp_billfieldtransfer".equals(formId)||"mrp_planprogram".equals(formId)){
            formShowParameter.setCustomParam("isNew",true);
            if("mrp_planprogram".equals(formId)){
                formShowParameter.setCaption(ResManager.loadKDString("计划方案定义（向导）", "HomePageGuidePlugin_3", "mmc-mrp-formplugin", new Object[0]));
            }
        }
        //打开样式，新窗口
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Inside a parent view, the page id is the form id plus the parent's page id. This makes
        // each bill list open at most once per parent. For example, "mrp_initdata" under parent
        // page "P1" becomes "mrp_initdataP1". A second click finds that view and activates it
        // instead of opening another tab.
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            formShowParameter.setParentPageId(parentView.getPageId());
//设置缓存页面id
            String menuPageID = formId + parentView.getPageId();// 确保每次都是一单一详
            IFormView childFormView = parentView.getView(menuPageID);
            if (childFormView != null) { // 页面已打开则激活
                childFormView.activate();
                this.getView().sendFormAction(childFormView);
            } else {
                formShowParameter.setPageId(menuPageID);
                this.getView().showForm(formShowParameter);
            }
        } else {
            // With no parent view, no page id is set, so each click opens a fresh list tab.
            this.getView().showForm(formShowParameter);
        }

    }
}
