// Stand-in for the host platform's data set builder (kd.bos.algo): a data set of rows appended one by one.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.host.ListDataSet;

public class DataSetBuilder {
    private final RowMeta meta;
    private final List<Row> rows = new ArrayList<>();

    DataSetBuilder(RowMeta meta) {
        this.meta = meta;
    }

    public DataSetBuilder append(Object[] values) {
        rows.add(new Row(meta, values.clone()));
        return this;
    }

    public DataSet build() {
        return new ListDataSet(meta, rows);
    }
}
