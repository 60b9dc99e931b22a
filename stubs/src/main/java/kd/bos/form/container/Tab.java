// Stand-in for the host platform's tab control (kd.bos): remembers the active tab.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectListener;

/**
 * Records the activated tab key and select listeners; state shows the active tab.
 */
public class Tab extends Container {
    private String activeTab;
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public Tab(String key) {
        super(key);
    }

    public void activeTab(String tabKey) {
        activeTab = tabKey;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }

    @Override
    public String state() {
        return activeTab == null ? null : "active=" + activeTab;
    }
}
