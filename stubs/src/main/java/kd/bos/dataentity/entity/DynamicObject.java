/*
 * Stand-in for the host platform's data object: a row of an entity (or of one of its entries)
 * held as property -> value. A reference property holds the referenced row's id and is resolved
 * through the in-memory store when read; "x_id" reads and writes reference x by id.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.MemoryStore;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        Object pk = values.get("id");
        return pk == null ? 0L : pk;
    }

    /** The raw values, references as ids: for the stand-in's store. */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name) || type.isRef(name) || type.isEntry(name);
    }

    public Object get(String name) {
        if (values.containsKey(name)) {
            return resolve(name, values.get(name));
        }
        if (name.endsWith("_id") && type.isRef(name.substring(0, name.length() - 3))) {
            return refId(values.get(name.substring(0, name.length() - 3)));
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            if (head instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) head;
                return rows.isEmpty() ? null : rows.get(0).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (type.isEntry(name)) {
            return getDynamicObjectCollection(name);
        }
        // An unknown property name gives null in this stub, while the platform's data object
        // throws for a property its type does not define.
        return null;
    }

    public void set(String name, Object value) {
        if (name.endsWith("_id") && !type.isEntry(name) && !values.containsKey(name)) {
            values.put(name.substring(0, name.length() - 3), refId(value));
            return;
        }
        values.put(name, value);
    }

    private Object resolve(String name, Object raw) {
        if (!type.isRef(name) || raw == null || raw instanceof DynamicObject) {
            return raw;
        }
        if (MemoryStore.isEmptyPk(raw)) {
            return null;
        }
        String refEntity = type.getRefEntity(name);
        DynamicObject row = MemoryStore.find(refEntity, raw);
        if (row == null) {
            row = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(refEntity));
            row.values.put("id", raw);
        }
        return row;
    }

    private static Object refId(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = values.get(name);
        if (!(value instanceof DynamicObjectCollection)) {
            value = new DynamicObjectCollection(type.getEntryType(name));
            values.put(name, value);
        }
        return (DynamicObjectCollection) value;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value.toString();
    }

    public long getLong(String name) {
        return toBigDecimal(get(name)).longValue();
    }

    public int getInt(String name) {
        return toBigDecimal(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value instanceof Number && ((Number) value).longValue() != 0;
    }

    public Date getDate(String name) {
        Object value = get(name);
        return value instanceof Date ? (Date) value : null;
    }

    private static BigDecimal toBigDecimal(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            return new BigDecimal(((String) value).trim());
        }
        return BigDecimal.ZERO;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("{");
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append('=').append(value);
        }
        return text.append('}').toString();
    }
}
