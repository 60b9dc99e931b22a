// Stand-in for the host platform's filter condition of a filter grid (kd.bos): rows of field, compare type, values.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    /** One condition row: field, compare type (=, !=, in, not in, <, <=, >, >=, like) and values. */
    public static class FilterRow {
        private String fieldName;
        private String compareType = "=";
        private List<Object> value = new ArrayList<>();

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value;
        }
    }

    private List<FilterRow> filterRow = new ArrayList<>();
    private String filter;

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }
}
