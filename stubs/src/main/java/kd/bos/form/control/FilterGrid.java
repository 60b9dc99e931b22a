// Stand-in for the host platform's filter grid (kd.bos): the entity it filters, its columns and its condition.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    /** The state of the grid: the condition the user set. */
    public class FilterGridState {
        public FilterCondition getFilterCondition() {
            return condition;
        }
    }

    private FilterCondition condition = new FilterCondition();
    private String entityNumber;
    private List<Map<String, Object>> filterColumns;

    public FilterGrid(String key) {
        super(key);
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition == null ? new FilterCondition() : condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState();
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
    }

    @Override
    public String state() {
        return entityNumber == null ? null : "entity=" + entityNumber + ", " + filterColumns.size() + " columns";
    }
}
