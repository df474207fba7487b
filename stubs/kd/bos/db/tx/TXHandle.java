// Stand-in for the platform's transaction scope; the stand-in runs work inline and only records
// a rollback mark.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        // nothing to commit: the stand-in writes as it goes
    }
}
