/*
 * Stand-in of the kd.bos platform for running here: a condition "=" or "in" on a property, a
 * header field ("field") or a field of an entry row ("collection.field"), with the conditions
 * joined to it by and. Numbers compare by value, whatever their Java type.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /** The properties that this condition and those joined to it name. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (QFilter f : ands) {
            properties.addAll(f.getProperties());
        }
        return properties;
    }

    /** Whether a row passes, reading each property's value through the reader. */
    public boolean test(Function<String, Object> reader) {
        Object fieldValue = reader.apply(property);
        boolean pass;
        if ("=".equals(cp)) {
            pass = same(fieldValue, value);
        } else if ("in".equals(cp)) {
            pass = ((Collection<?>) value).stream().anyMatch(v -> same(fieldValue, v));
        } else {
            throw new UnsupportedOperationException("QFilter stand-in: " + cp);
        }
        return pass && ands.stream().allMatch(f -> f.test(reader));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a != null && Objects.equals(a, b);
    }
}
