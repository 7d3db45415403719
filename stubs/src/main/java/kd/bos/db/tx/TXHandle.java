/*
 * Stand-in for the Cosmic platform class kd.bos.db.tx.TXHandle: one level of a transaction.
 * Holds only the members this project calls.
 */
package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.MemoryStore;

public class TXHandle implements AutoCloseable {
    private static final ThreadLocal<TXHandle> OUTER = new ThreadLocal<>();

    private final TXHandle outer;
    private int depth;
    private boolean rollback;
    private Map<String, Map<Object, DynamicObject>> snapshot;

    private TXHandle(TXHandle outer) {
        this.outer = outer;
    }

    static TXHandle begin() {
        TXHandle outer = OUTER.get();
        if (outer != null) {
            outer.depth++;
            return new TXHandle(outer);
        }
        TXHandle handle = new TXHandle(null);
        handle.depth = 1;
        handle.snapshot = MemoryStore.get().snapshot();
        OUTER.set(handle);
        return handle;
    }

    static int depth() {
        TXHandle outer = OUTER.get();
        return outer == null ? 0 : outer.depth;
    }

    /** the work of this level is done; it is kept unless a rollback is marked */
    public void commit() {
    }

    public void markRollback() {
        root().rollback = true;
    }

    @Override
    public void close() {
        TXHandle root = root();
        root.depth--;
        if (root.depth == 0) {
            OUTER.remove();
            if (root.rollback) {
                MemoryStore.get().restore(root.snapshot);
            }
        }
    }

    private TXHandle root() {
        return outer == null ? this : outer;
    }
}
