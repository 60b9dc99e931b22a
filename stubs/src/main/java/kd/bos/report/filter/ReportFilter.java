// Stand-in for the host platform's report filter panel (kd.bos).
package kd.bos.report.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {
    private final List<SearchListener> listeners = new ArrayList<>();
    private boolean collapse;

    public ReportFilter(String key) {
        super(key);
    }

    public void addSearchListener(SearchListener listener) {
        listeners.add(listener);
    }

    public List<SearchListener> getSearchListeners() {
        return listeners;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
    }
}
