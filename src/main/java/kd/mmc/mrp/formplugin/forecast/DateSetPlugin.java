/*
 * Manages the "createorg" field of this form. New data takes its default from the "createOrg"
 * entry in the parent view's page cache, and the F7 lookup for the field is limited to
 * organization ids from PlanViewOrgHelper.getOrgIdsByPlanView.
 */
package kd.mmc.mrp.formplugin.forecast;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.business.helper.PlanViewOrgHelper;

public class DateSetPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin so beforeF7Select runs when the "createorg" lookup opens.
        super.registerListener(e);
        ((BasedataEdit) this.getControl("createorg")).addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // The parent view passes its org through the page cache as a string of the id; with no
            // parent, or a blank value, the field keeps its own default.
            String createOrg = parentView.getPageCache().get("createOrg");
            if (StringUtils.isNotBlank(createOrg)) {
                this.getModel().setValue("createorg", Long.parseLong(createOrg));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        BasedataEdit edit = (BasedataEdit) e.getSource();
        // Only the "createorg" lookup is filtered; other basedata fields are left unchanged.
        if ("createorg".equals(edit.getKey())) {
            QFilter filter = new QFilter("id", "in", PlanViewOrgHelper
                    .getOrgIdsByPlanView());
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            // The id filter is added to the list's existing filters, so the rows offered must meet
            // both.
            param.getListFilterParameter().getQFilters().add(filter);
        }
    }
}
