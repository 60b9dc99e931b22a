// Stand-in for the host platform's helper that builds show parameters (kd.bos).
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect) {
        return createShowListForm(formId, isMultiSelect, 0);
    }

    /** A lookup list of the entity (F7): choosing rows returns them to the parent. */
    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Type) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(formId);
        p.setLookUp(true);
        p.setMultiSelect(isMultiSelect);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getAppId();
    }
}
