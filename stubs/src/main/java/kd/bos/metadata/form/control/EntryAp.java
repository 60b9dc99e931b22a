// Stand-in for the host platform's design metadata of an entry grid (kd.bos): its columns.
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ControlAp<Object> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    /** The grid with a control per column. */
    @Override
    public Control buildRuntimeControl() {
        EntryGrid grid = new EntryGrid(getKey());
        for (ControlAp<?> item : items) {
            grid.getItems().add(item.buildRuntimeControl());
        }
        return grid;
    }

    /** The client description of the grid: its id and columns. */
    public Map<String, Object> createControl() {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (ControlAp<?> item : items) {
            Map<String, Object> col = new LinkedHashMap<>();
            col.put("id", item.getKey());
            col.put("caption", item.getName() == null ? item.getKey() : item.getName().toString());
            columns.add(col);
        }
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("id", getKey());
        control.put("columns", columns);
        return control;
    }
}
