/*
 * Stand-in for the host platform's entity type: the name of an entity (or entry), which of its
 * properties reference which entity, and its entries, as the metadata file gives them.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicObjectType {

    private final String name;

    private final Map<String, String> refs = new HashMap<>();

    private final Map<String, DynamicObjectType> entries = new HashMap<>();

    private final List<String> required = new ArrayList<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> getRefs() {
        return refs;
    }

    public Map<String, DynamicObjectType> getEntries() {
        return entries;
    }

    /** Header fields that a save operation requires. */
    public List<String> getRequired() {
        return required;
    }

    public boolean isRef(String property) {
        return refs.containsKey(property);
    }

    public String getRefEntity(String property) {
        return refs.get(property);
    }

    public boolean isEntry(String property) {
        return entries.containsKey(property);
    }

    public DynamicObjectType getEntryType(String entry) {
        return entries.computeIfAbsent(entry, DynamicObjectType::new);
    }
}
