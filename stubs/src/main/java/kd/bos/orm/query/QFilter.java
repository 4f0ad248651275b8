/*
 * Stand-in for the host platform's query filter: a comparison of a property with a value, chained
 * with and/or (evaluated left to right). The stand-in's query and load helpers test rows with it.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> nests = new ArrayList<>();

    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }


    /** Every property this filter and its nested filters compare. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        nests.forEach(nest -> properties.addAll(nest.getProperties()));
        return properties;
    }

    /** Tests a row whose property values the resolver gives. */
    public boolean test(Function<String, Object> resolver) {
        boolean result = compare(resolver.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(resolver) : result || nests.get(i).test(resolver);
        }
        return result;
    }

    private boolean compare(Object propertyValue) {
        Object rowValue = propertyValue instanceof DynamicObject ? ((DynamicObject) propertyValue).getPkValue() : propertyValue;
        switch (cp) {
            case "=":
                return same(rowValue, this.value);
            case "in":
                return values().stream().anyMatch(v -> same(rowValue, v));
            case "not in":
                return values().stream().noneMatch(v -> same(rowValue, v));
            case ">":
                return order(rowValue, this.value) > 0;
            case ">=":
                return order(rowValue, this.value) >= 0;
            case "<=":
                return rowValue != null && order(rowValue, this.value) <= 0;
            // Only the comparisons =, in, not in, >, >= and <= are handled in this stub, and any
            // other (such as <, != or like) throws UnsupportedOperationException, whereas the
            // platform's QFilter also accepts those.
            default:
                throw new UnsupportedOperationException("QFilter compare " + cp);
        }
    }

    private Collection<?> values() {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return value == null ? new ArrayList<>() : Arrays.asList(value);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.toString().equals(b.toString());
    }

    private static int order(Object a, Object b) {
        if (a == null) {
            return -1;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).compareTo((Date) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return a.toString().compareTo(String.valueOf(b));
    }
}
