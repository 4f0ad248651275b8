/*
 * Stand-in for the host platform's save service: stores the objects without an operation.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            MemoryStore.put(object);
        }
        return objects;
    }
}
