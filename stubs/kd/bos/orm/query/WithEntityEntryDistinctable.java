// Stand-in for the platform's distinct rows of a query with entries (the stand-in query keeps
// one row per entry row, so nothing is removed).
package kd.bos.orm.query;

public final class WithEntityEntryDistinctable implements Distinctable {
    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
