// Stand-in for the host platform's row layout (kd.bos.algo): the field names of a data set's rows.
package kd.bos.algo;

import java.util.Map;

public class RowMeta {
    private final String[] names;

    public RowMeta(String[] names) {
        this.names = names;
    }

    public String[] getFieldNames() {
        return names.clone();
    }

    public int getFieldCount() {
        return names.length;
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The place of the field; -1 when it is missing and failIfMissing is false. */
    public int getFieldIndex(String name, boolean failIfMissing) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (failIfMissing) {
            throw new IllegalArgumentException("no field " + name);
        }
        return -1;
    }

    /** Puts every field of the row into the map, by name. */
    public void toMap(Row row, Map<String, Object> map) {
        for (int i = 0; i < names.length; i++) {
            map.put(names[i], row.get(i));
        }
    }
}
