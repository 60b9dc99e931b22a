// Stand-in for the host platform's report filter panel (kd.bos).
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    public ReportFilter(String key) {
        super(key);
    }

    /**
     * The listener is not kept here, so no search reaches it; the platform's panel calls it when a
     * search runs.
     */
    public void addSearchListener(SearchListener listener) {
    }

    public void setCollapse(boolean collapse) {
    }
}
