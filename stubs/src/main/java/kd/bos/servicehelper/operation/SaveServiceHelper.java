/*
 * Stand-in of the kd.bos platform for running here: writes records back to the in-memory store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.InMemoryStore;

public class SaveServiceHelper {

    public static void update(DynamicObject record) {
        InMemoryStore.save(record);
    }

    public static void update(DynamicObject[] records) {
        for (DynamicObject record : records) {
            InMemoryStore.save(record);
        }
    }
}
