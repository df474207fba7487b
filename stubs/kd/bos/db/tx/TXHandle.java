// Stand-in for the platform's transaction scope; the stand-in runs work inline. A scope of its
// own keeps the entity store as it was at its start and puts it back when it closes marked for
// rollback; a scope that joined an open one marks that one (the H2 tables are not put back).
package kd.bos.db.tx;

import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class TXHandle implements AutoCloseable {
    private final TXHandle owner;
    private final Map<String, List<DynamicObject>> snapshot;
    private boolean rollback;
    private boolean closed;

    TXHandle(TXHandle owner, boolean transactional) {
        this.owner = owner;
        this.snapshot = owner == null && transactional ? Store.snapshot() : null;
    }

    boolean isTransactional() {
        return snapshot != null;
    }

    public void markRollback() {
        rollback = true;
        if (owner != null) {
            owner.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (owner == null) {
            TX.closed(this);
            if (rollback && snapshot != null) {
                Store.restore(snapshot);
            }
        }
    }
}
