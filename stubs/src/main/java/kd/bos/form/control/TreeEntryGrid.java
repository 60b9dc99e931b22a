// Stand-in for the host platform's tree entry grid (kd.bos): an entry grid whose rows fold; remembers the open rows.
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expanded = new TreeSet<>();

    public TreeEntryGrid(String key) {
        super(key);
    }

    public void collapse(int row) {
        expanded.remove(row);
    }

    public void expand(int row) {
        expanded.add(row);
    }

    @Override
    public String state() {
        return expanded.isEmpty() ? super.state() : state(super.state(), "expanded=" + expanded);
    }
}
