/*
 * Stand-in for the host platform's ORM string utilities: a value is empty when it is null, an
 * empty text or collection, or a zero id.
 */
package kd.bos.orm.util;

import java.util.Collection;

public class StringUtils {

    public static boolean isEmpty(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue() == 0L;
        }
        return value == null || value.toString().isEmpty();
    }
}
