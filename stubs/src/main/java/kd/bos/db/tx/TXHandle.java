/*
 * Stand-in of the kd.bos platform for running here: a transaction over the in-memory store. It
 * keeps the store's records as they were when it opened; marked for rollback, it puts them back
 * when it closes.
 */
package kd.bos.db.tx;

import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class TXHandle implements AutoCloseable {

    private final Map<String, TreeMap<Long, DynamicObject>> before = InMemoryStore.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            InMemoryStore.restore(before);
        }
    }
}
