// Part of the host platform stand-in: a data set over rows held in memory (what queries return).
package kd.bos.host;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.UUID;

import kd.bos.algo.Algo;
import kd.bos.algo.CacheHint;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class ListDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Row> rows;
    private int next;

    public ListDataSet(RowMeta meta, List<Row> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return rows.get(next++);
    }

    @Override
    public CachedDataSet cache(CacheHint hint) {
        // Only rows that next() has not yet returned are cached, and this set's cursor stays where
        // it was.
        CachedDataSet cached = new CachedDataSet(meta, rows.subList(next, rows.size()));
        String id = hint == null || hint.getCacheId() == null ? UUID.randomUUID().toString() : hint.getCacheId();
        Algo.putCacheDataSet(id, cached);
        return cached;
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
