// Stand-in for the host platform's report filter (kd.bos): the filter panel's values by field.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {
    private final List<FilterItemInfo> items = new ArrayList<>();

    public void addFilterItem(String propName, Object value) {
        items.removeIf(i -> i.getPropName().equals(propName));
        items.add(new FilterItemInfo(propName, value));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : items) {
            if (i.getPropName().equals(propName)) {
                return i;
            }
        }
        return null;
    }

    public List<FilterItemInfo> getFilterItems() {
        return items;
    }

    public DynamicObject getDynamicObject(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i != null && i.getValue() instanceof DynamicObject ? (DynamicObject) i.getValue() : null;
    }

    public String getString(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getString();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
