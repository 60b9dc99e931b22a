/*
 * Lists resource plan schemes and switches them between normal mode and assessment mode.
 * Assessment mode applies when the custom parameter ispg is "true" or when the list is opened from
 * mrp_resourceassess_exec. In that mode preOpenForm sets a localized caption and setFilter shows
 * only schemes whose chkgroupplantype is '2'; otherwise it shows only type '1'. beforeShowBill
 * passes the list's ispg value on to each bill it opens, so the bill form can apply the same mode.
 */
package kd.mmc.mrp.formplugin.resourceplan;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class ResourcePlanSchemeListPlugin extends AbstractListPlugin {

    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formParamter = (FormShowParameter) e.getSource();
        String parentFormId = formParamter.getParentFormId();
        Map<String, Object> customParams = formParamter.getCustomParams();
        // The caption is replaced only in assessment mode; ispg is compared case-insensitively
        // here and in setFilter, so caption and filter agree.
        if (customParams.get("ispg") != null
                || "mrp_resourceassess_exec".equalsIgnoreCase(parentFormId)) {
            String showMode = (String) customParams.get("ispg");
            if ("true".equalsIgnoreCase(showMode)
                    || "mrp_resourceassess_exec".equalsIgnoreCase(parentFormId)) {
                formParamter.setCaption(ResManager.loadKDString("\u8d44\u6e90\u8bc4\u4f30\u65b9\u6848",
                        "ResourcePlanSchemeListPlugin_0", "mmc-mrp-formplugin", new Object[0]));
            }
        }
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // The value is forwarded as it is, including null when the list was opened without ispg. A
        // list opened only through the parent form id therefore passes no "true" to the bill.
        String fnshowMode = (String) getView().getFormShowParameter().getCustomParam("ispg");
        e.getParameter().getCustomParams().put("ispg", fnshowMode);
    }

    public void setFilter(SetFilterEvent e) {
        String showMode = (String) getView().getFormShowParameter().getCustomParam("ispg");
        String parentFormId = getView().getFormShowParameter().getParentFormId();

        // Normal mode uses type '1'. The value is compared as a Character, not a String.
        QFilter typeFilter = new QFilter("chkgroupplantype", "=", Character.valueOf('1'));
        if ("true".equalsIgnoreCase(showMode)
                || "mrp_resourceassess_exec".equalsIgnoreCase(parentFormId)) {
            typeFilter = new QFilter("chkgroupplantype", "=", Character.valueOf('2'));
        }

        // The type filter is appended to the filters the event already holds and the list is set
        // back as the custom filters. It narrows any existing filter rather than replacing it.
        List<QFilter> filters = e.getQFilters();
        filters.add(typeFilter);
        e.setCustomQFilters(filters);
    }
}
