/*
 * Stand-in for the host platform's database: an in-memory store of rows per entity (entity name ->
 * id -> row). Rows are kept with references as ids; whoever loads a row gets a copy.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public final class MemoryStore {

    private static Map<String, Map<String, DynamicObject>> tables = new HashMap<>();

    private static long nextId = 900000001L;

    private MemoryStore() {
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || "0".equals(pk.toString());
    }

    /** The stored row itself, or null. */
    public static synchronized DynamicObject find(String entity, Object pk) {
        Map<String, DynamicObject> table = tables.get(entity);
        return table == null || pk == null ? null : table.get(pk.toString());
    }

    /** The stored rows of an entity, in the order they were first stored. */
    public static synchronized List<DynamicObject> rows(String entity) {
        Map<String, DynamicObject> table = tables.get(entity);
        return table == null ? new ArrayList<>() : new ArrayList<>(table.values());
    }

    /** Gives the object and its entry rows an id where they have none, and stores a copy. */
    public static synchronized void put(DynamicObject row) {
        assignIds(row);
        tables.computeIfAbsent(row.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put(row.getPkValue().toString(), copy(row, true));
    }

    public static synchronized boolean remove(String entity, Object pk) {
        Map<String, DynamicObject> table = tables.get(entity);
        return table != null && pk != null && table.remove(pk.toString()) != null;
    }

    public static synchronized void clear() {
        tables = new HashMap<>();
    }

    public static synchronized Map<String, Map<String, DynamicObject>> snapshot() {
        Map<String, Map<String, DynamicObject>> copy = new HashMap<>();
        tables.forEach((entity, table) -> copy.put(entity, new LinkedHashMap<>(table)));
        return copy;
    }

    public static synchronized void restore(Map<String, Map<String, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static synchronized long genLongId() {
        return nextId++;
    }

    /**
     * The stored rows of an entity that pass the filters (null filters are left out), as pairs of
     * header and entry row. They are expanded over the entry that the first of the given fields
     * (or of the filters' properties) names; the entry row is null where there is none.
     */
    public static synchronized List<DynamicObject[]> match(String entity, List<String> fields, QFilter[] filters) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        List<String> names = new ArrayList<>(fields);
        for (QFilter filter : filters == null ? new QFilter[0] : filters) {
            if (filter != null) {
                names.addAll(filter.getProperties());
            }
        }
        String entry = null;
        for (String name : names) {
            int dot = name.indexOf('.');
            if (dot > 0 && type.isEntry(name.substring(0, dot))) {
                entry = name.substring(0, dot);
                break;
            }
        }
        List<DynamicObject[]> result = new ArrayList<>();
        for (DynamicObject header : rows(entity)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(header.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject[] pair = {header, entryRow};
                boolean pass = true;
                for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                    pass = pass && (filter == null || filter.test(path -> value(pair, path)));
                }
                if (pass) {
                    result.add(pair);
                }
            }
        }
        return result;
    }

    /** The value of a path on a header and entry row pair; an entry path reads the entry row. */
    public static Object value(DynamicObject[] pair, String path) {
        int dot = path.indexOf('.');
        if (pair[1] != null && dot > 0 && pair[0].getDynamicObjectType().isEntry(path.substring(0, dot))) {
            return pair[1].get(path.substring(dot + 1));
        }
        return pair[0].get(path);
    }

    private static void assignIds(DynamicObject row) {
        if (isEmptyPk(row.getValues().get("id"))) {
            row.getValues().put("id", genLongId());
        }
        for (Object value : row.getValues().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    assignIds(entry);
                }
            }
        }
    }

    /**
     * A deep copy of the row and its entries. When storing, references held as objects are
     * turned into their ids.
     */
    public static DynamicObject copy(DynamicObject row, boolean toIds) {
        DynamicObject copy = new DynamicObject(row.getDynamicObjectType());
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = copy.getDynamicObjectCollection(entry.getKey());
                for (DynamicObject entryRow : (DynamicObjectCollection) value) {
                    rows.add(copy(entryRow, toIds));
                }
                continue;
            }
            if (toIds && value instanceof DynamicObject && !isEmptyPk(((DynamicObject) value).getValues().get("id"))) {
                value = ((DynamicObject) value).getPkValue();
            }
            copy.getValues().put(entry.getKey(), value);
        }
        return copy;
    }
}
