/*
 * Stand-in for the host platform's business data service: new objects of an entity, and copies of
 * stored rows loaded by id or by filter from the in-memory store.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject row = MemoryStore.find(type.getName(), pk);
            if (row != null) {
                rows.add(MemoryStore.copy(row, false));
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }

    /** Whole objects, whatever the select properties: the stand-in loads every field. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        Map<Object, DynamicObject> rows = new LinkedHashMap<>();
        for (DynamicObject[] pair : MemoryStore.match(entity, new ArrayList<>(), filters)) {
            rows.computeIfAbsent(pair[0].getPkValue(), pk -> MemoryStore.copy(pair[0], false));
        }
        return rows.values().toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = MemoryStore.find(entity, pk);
        return row == null ? null : MemoryStore.copy(row, false);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }
}
