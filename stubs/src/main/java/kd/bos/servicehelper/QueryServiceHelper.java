/*
 * Stand-in for the host platform's query service: flat rows of the in-memory store, one per entry
 * row where a selected field or filter names an entry, with properties named as selected
 * ("a.b as c" renames) and references given as ids (0 for an empty reference of the entity).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Builds result rows in memory. The select list is split on commas and "as" into field paths and
 * output names. Each matched store pair gives one row, with references reduced to their ids. An
 * optional order list then sorts the rows, with nulls first when ascending.
 */
public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBys) {
        List<String> fields = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String select : selectFields.split(",")) {
            String[] parts = select.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                fields.add(parts[0].trim());
                names.add(parts[parts.length - 1].trim());
            }
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        for (DynamicObject[] pair : MemoryStore.match(entity, fields, filters)) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < fields.size(); i++) {
                Object value = MemoryStore.value(pair, fields.get(i));
                value = value == null && type.isRef(fields.get(i)) ? Long.valueOf(0L) : value;
                row.getValues().put(names.get(i), value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
        }
        if (orderBys != null && !orderBys.trim().isEmpty()) {
            Comparator<DynamicObject> order = null;
            for (String orderBy : orderBys.split(",")) {
                String[] parts = orderBy.trim().split("\\s+");
                Comparator<DynamicObject> next = (a, b) -> compare(a.get(parts[0]), b.get(parts[0]));
                next = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next;
                order = order == null ? next : order.thenComparing(next);
            }
            rows.sort(order);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new java.math.BigDecimal(a.toString()).compareTo(new java.math.BigDecimal(b.toString()));
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }

}
