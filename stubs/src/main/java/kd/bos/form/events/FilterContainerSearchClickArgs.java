// Stand-in for the host platform's list filter search event (kd.bos): the values searched on.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {
    private final transient Map<String, Object> values;

    public FilterContainerSearchClickArgs(Object source, Map<String, Object> values) {
        super(source);
        this.values = values;
    }

    public Object getFilterValue(String fieldName) {
        return values.get(fieldName);
    }
}
