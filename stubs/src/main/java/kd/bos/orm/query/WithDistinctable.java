// Stand-in for the host platform's "distinct" query marker (kd.bos): rows of the stand-in's queries are not de-duplicated.
package kd.bos.orm.query;

public final class WithDistinctable {
    private static final WithDistinctable INSTANCE = new WithDistinctable();

    private WithDistinctable() {
    }

    public static WithDistinctable get() {
        return INSTANCE;
    }
}
