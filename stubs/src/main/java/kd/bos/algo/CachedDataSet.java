// Stand-in for the host platform's cached data set (kd.bos.algo): kept rows, read page by page.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.ListDataSet;

public class CachedDataSet {
    private final RowMeta meta;
    private final List<Row> rows;

    public CachedDataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public List<Row> getList(int start, int count) {
        int from = Math.min(Math.max(start, 0), rows.size());
        return new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + Math.max(count, 0))));
    }

    public DataSet toDataSet(Algo algo, boolean distinct) {
        return new ListDataSet(meta, new ArrayList<>(rows));
    }

    public void close() {
    }
}
