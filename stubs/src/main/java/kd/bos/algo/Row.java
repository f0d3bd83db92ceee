/*
 * Stand-in of the kd.bos platform for running here: one row of a query, by alias.
 */
package kd.bos.algo;

import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /** null when empty. */
    public Long getLong(String field) {
        Object v = values.get(field);
        if (v == null || "".equals(v)) {
            return null;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
    }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }
}
