/*
 * Answers whether a value is missing or holds nothing, with one overload per type so callers need
 * no null check first.
 */
package kd.macc.cad.common.utils;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Null-safe emptiness checks. An id of 0 counts as empty, as does an object without an id.
 */
public class CadEmptyUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /**
     * Only length counts: a string of spaces is not empty.
     */
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isEmpty(Long id) {
        return id == null || id == 0L;
    }

    public static boolean isEmpty(Integer value) {
        return value == null || value == 0;
    }

    public static boolean isEmpty(DynamicObject object) {
        // The id is read as text, so both a missing id and the text "0" count as empty.
        return object == null || isEmpty(object.getString("id")) || "0".equals(object.getString("id"));
    }
}
