// Stand-in for the platform's transaction starter: "required" joins the transaction open on the
// thread or starts one, "requiresNew" always starts one, "notSupported" runs without one.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.Deque;

public class TX {
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private TX() {
    }

    public static TXHandle required() {
        TXHandle open = OPEN.get().peek();
        return open != null && open.isTransactional() ? new TXHandle(open, false) : begin(true);
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle requiresNew() {
        return begin(true);
    }

    public static TXHandle requiresNew(String name) {
        return begin(true);
    }

    public static TXHandle notSupported() {
        return begin(false);
    }

    private static TXHandle begin(boolean transactional) {
        TXHandle handle = new TXHandle(null, transactional);
        OPEN.get().push(handle);
        return handle;
    }

    static void closed(TXHandle handle) {
        OPEN.get().remove(handle);
    }
}
