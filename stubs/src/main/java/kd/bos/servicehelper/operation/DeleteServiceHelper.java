/*
 * Stand-in for the host platform's delete service: removes stored rows by id or by filter.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

/**
 * Counts only the rows the store reports as removed, so ids it cannot find add nothing.
 */
public class DeleteServiceHelper {

    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += MemoryStore.remove(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }

    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject[] pair : MemoryStore.match(entity, new ArrayList<>(), filters)) {
            count += MemoryStore.remove(entity, pair[0].getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
