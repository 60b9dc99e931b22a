// Stand-in for the host platform's parameters of a list to show (kd.bos): the bill it lists, its filter, lookup mode.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** True for a list opened to pick records (F7): choosing rows returns them to the parent. */
    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    /**
     * Ignored here, like the setters below; the platform's parameter keeps these settings.
     */
    public void setMultiSelect(boolean multiSelect) {
    }

    public void setShowApproved(boolean showApproved) {
    }

    public void setShowUsed(boolean showUsed) {
    }

    public void setIsolationOrg(boolean isolationOrg) {
    }

    public void setUseOrgId(Object useOrgId) {
    }
}
