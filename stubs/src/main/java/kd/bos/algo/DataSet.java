// Stand-in for the host platform's data set (kd.bos.algo): rows read one by one.
package kd.bos.algo;

import java.util.Iterator;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {
    RowMeta getRowMeta();

    boolean isEmpty();

    CachedDataSet cache(CacheHint hint);

    @Override
    void close();

    @Override
    default Iterator<Row> iterator() {
        return this;
    }
}
