/*
 * Stand-in of the kd.bos platform for running here: an in-process cache whose entries are gone
 * after their timeout.
 */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

    /** key -> {value, expiry in milliseconds} */
    private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

    /** The value is a String or a byte[]. */
    public void put(String key, Object value, int timeoutSeconds) {
        entries.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }

    public Object get(String key) {
        Object[] entry = entries.get(key);
        if (entry != null && (Long) entry[1] <= System.currentTimeMillis()) {
            entries.remove(key);
            return null;
        }
        return entry == null ? null : entry[0];
    }
}
