/*
 * Stand-in for the host platform's metadata cache. It reads the plain metadata file
 * entity-metadata.json that ships with the main code: per entity its app, its reference fields
 * ("refs": field -> entity), its entries ("entries": entry -> its reference fields) and the
 * fields a save requires ("required"). An entity not in the file gets an empty type.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private static JSONObject metadata;

    public static synchronized MainEntityType getDataEntityType(String entity) {
        return TYPES.computeIfAbsent(entity, EntityMetadataCache::build);
    }

    private static MainEntityType build(String entity) {
        MainEntityType type = new MainEntityType(entity);
        JSONObject meta = metadata().optJSONObject(entity);
        if (meta == null) {
            return type;
        }
        type.setAppId(meta.optString("app", null));
        putRefs(type, meta.optJSONObject("refs"));
        JSONObject entries = meta.optJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                putRefs(type.getEntryType(entry), entries.getJSONObject(entry));
            }
        }
        JSONArray required = meta.optJSONArray("required");
        for (int i = 0; required != null && i < required.length(); i++) {
            type.getRequired().add(required.getString(i));
        }
        return type;
    }

    private static void putRefs(DynamicObjectType type, JSONObject refs) {
        if (refs != null) {
            for (String field : refs.keySet()) {
                type.getRefs().put(field, refs.getString(field));
            }
        }
    }

    private static JSONObject metadata() {
        if (metadata == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/entity-metadata.json")) {
                metadata = in == null ? new JSONObject()
                        : new JSONObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
            } catch (IOException e) {
                throw new IllegalStateException("entity-metadata.json", e);
            }
        }
        return metadata;
    }
}
