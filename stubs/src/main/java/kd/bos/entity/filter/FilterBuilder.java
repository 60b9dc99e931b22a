// Stand-in for the host platform's builder of a query filter from a filter condition (kd.bos): rows joined by and.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final FilterCondition condition;
    private QFilter qFilter;

    /**
     * Ignores the type; the platform's builder resolves fields through it.
     */
    public FilterBuilder(MainEntityType type, FilterCondition condition) {
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
        // the condition rows name no user variables here
    }

    public void buildFilter(boolean ignoreError) {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String op = row.getCompareType();
            Object value = row.getValue().size() == 1 && !op.contains("in") ? row.getValue().get(0) : row.getValue();
            QFilter f = new QFilter(row.getFieldName(), op, value);
            qFilter = qFilter == null ? f : qFilter.and(f);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
