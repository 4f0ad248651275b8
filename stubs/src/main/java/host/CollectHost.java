/*
 * The host's part, played by an example: it loads a JSON data file ("data": rows per entity,
 * "args": the args of the run, "package": whose start to call, "show": the entities to print)
 * into the in-memory store, calls that package's start with the args, and prints the collect
 * report and the rows of the entities to show.
 */
package host;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CollectHost {

    /** Each package's start: a class with a method collect(args) that hands back the report. */
    private static final Map<String, String> STARTS = new HashMap<>();

    static {
        STARTS.put("costobject", "kd.macc.cad.mservice.costobject.CostObjectCollectService");
        STARTS.put("factedoutput", "kd.macc.cad.mservice.factedoutput.CompletionCollectService");
        STARTS.put("matuse", "kd.macc.cad.mservice.matuse.MatUseCollectService");
        STARTS.put("mfgfee", "kd.macc.cad.mservice.mfgfee.MfgFeeCollectService");
        STARTS.put("plannedoutput", "kd.macc.cad.mservice.plannedoutput.PlannedCollectService");
        STARTS.put("resourceuse", "kd.macc.cad.mservice.resourceuse.ResourceUseCollectService");
    }

    public static void main(String[] args) throws Exception {
        JSONObject file = new JSONObject(new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8));
        load(file.getJSONObject("data"));
        System.out.println(run(file.getString("package"), file.getJSONObject("args")));
        JSONArray show = file.optJSONArray("show");
        for (int i = 0; show != null && i < show.length(); i++) {
            System.out.println(show.getString(i) + ":");
            MemoryStore.rows(show.getString(i)).forEach(row -> System.out.println("  " + row));
        }
    }

    /** Empties the store and fills it with the rows of each entity. */
    public static void load(JSONObject data) {
        MemoryStore.clear();
        for (String entity : data.keySet()) {
            JSONArray rows = data.getJSONArray(entity);
            for (int i = 0; i < rows.length(); i++) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
                fill(row, rows.getJSONObject(i));
                MemoryStore.put(row);
            }
        }
    }

    private static void fill(DynamicObject row, JSONObject values) {
        for (String name : values.keySet()) {
            Object value = values.get(name);
            if (value instanceof JSONArray && (((JSONArray) value).isEmpty() || ((JSONArray) value).get(0) instanceof JSONObject)) {
                for (int i = 0; i < ((JSONArray) value).length(); i++) {
                    fill(row.getDynamicObjectCollection(name).addNew(), ((JSONArray) value).getJSONObject(i));
                }
            } else {
                row.getValues().put(name, toJava(value));
            }
        }
    }

    private static Object toJava(Object value) {
        if (value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof Integer || value instanceof Long) {
            return ((Number) value).longValue();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            try {
                return new SimpleDateFormat(((String) value).length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse((String) value);
            } catch (ParseException e) {
                throw new IllegalArgumentException(value.toString(), e);
            }
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) value).forEach(item -> list.add(toJava(item)));
            return list;
        }
        return value;
    }

    /** Calls the package's start with the args bound to its args class, and hands back its report. */
    public static Object run(String packageName, JSONObject args) throws Exception {
        Class<?> startClass = Class.forName(STARTS.get(packageName));
        for (Method method : startClass.getMethods()) {
            if ("collect".equals(method.getName()) && method.getParameterCount() == 1) {
                Class<?> argsClass = method.getParameterTypes()[0];
                Object bound = argsClass.getDeclaredConstructor().newInstance();
                for (String name : args.keySet()) {
                    Method setter = setter(argsClass, name);
                    setter.invoke(bound, convert(args.get(name), setter.getGenericParameterTypes()[0]));
                }
                return method.invoke(startClass.getDeclaredConstructor().newInstance(), bound);
            }
        }
        throw new IllegalArgumentException(startClass + " has no collect(args)");
    }

    private static Method setter(Class<?> argsClass, String name) {
        String setterName = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method method : argsClass.getMethods()) {
            if (method.getName().equals(setterName) && method.getParameterCount() == 1) {
                return method;
            }
        }
        throw new IllegalArgumentException(argsClass.getSimpleName() + " has no " + setterName);
    }

    private static Object convert(Object json, Type type) {
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        Type[] params = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : new Type[0];
        if (json == JSONObject.NULL) {
            return null;
        }
        if (Map.class.isAssignableFrom(raw)) {
            Map<Object, Object> map = new LinkedHashMap<>();
            JSONObject object = (JSONObject) json;
            object.keySet().forEach(key -> map.put(convert(key, params[0]), convert(object.get(key), params[1])));
            return map;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Collection<Object> items = raw.isAssignableFrom(ArrayList.class) ? new ArrayList<>() : new LinkedHashSet<>();
            ((JSONArray) json).forEach(item -> items.add(convert(item, params[0])));
            return items;
        }
        if (raw == Long.class || raw == long.class) {
            return Long.valueOf(json.toString());
        }
        if (raw == Boolean.class || raw == boolean.class) {
            return Boolean.valueOf(json.toString());
        }
        return raw == String.class ? json.toString() : toJava(json);
    }
}
