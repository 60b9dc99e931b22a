// Stand-in for the host platform's sharding hint scope (kd.bos.xdb): a no-op, the stand-in has one database.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {
    public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
        return new ShardingHintContext();
    }

    @Override
    public void close() {
    }
}
