// Stand-in for the host platform's batch of entry row values (kd.bos): fields, and per row a value for each.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    /** Values by field, one list per field, a value per row. */
    private final List<List<Object>> columns = new ArrayList<>();

    public TableValueSetter(String... fields) {
        for (String f : fields) {
            addField(f);
        }
    }

    public void addField(String field, Object... values) {
        fields.add(field);
        columns.add(new ArrayList<>(Arrays.asList(values)));
    }

    public void addRow(Object... values) {
        for (int i = 0; i < fields.size(); i++) {
            columns.get(i).add(values != null && i < values.length ? values[i] : null);
        }
    }

    public void set(String field, Object value, int row) {
        int i = fields.indexOf(field);
        if (i < 0) {
            addField(field);
            i = fields.size() - 1;
        }
        List<Object> col = columns.get(i);
        while (col.size() <= row) {
            col.add(null);
        }
        col.set(row, value);
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        int n = 0;
        for (List<Object> col : columns) {
            n = Math.max(n, col.size());
        }
        return n;
    }

    public Object getValue(String field, int row) {
        List<Object> col = columns.get(fields.indexOf(field));
        return row < col.size() ? col.get(row) : null;
    }
}
