/*
 * Stand-in for the host platform: the console command "service CLASS METHOD JSON", which calls a
 * public method of a microservice class as the host's service dispatch would: a new instance of the
 * class, the JSON array's items converted to the method's parameter types (a single JSON value is
 * the one argument; see convert for typed values). Prints the result as JSON.
 */
package host;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class ServiceCommands {

    /** Data entities in a result are printed as their values (references and entries nested). */
    private static final com.alibaba.fastjson.serializer.SerializeConfig OUT = new com.alibaba.fastjson.serializer.SerializeConfig();

    static {
        OUT.put(kd.bos.dataentity.entity.DynamicObject.class, (com.alibaba.fastjson.serializer.ObjectSerializer)
                (serializer, object, fieldName, fieldType, features) -> serializer.write(
                        host.data.Json.toJson((kd.bos.dataentity.entity.DynamicObject) object)));
    }

    private ServiceCommands() {
    }

    public static boolean handle(String cmd, String arg, PrintStream out) throws Exception {
        if (!"service".equals(cmd)) {
            return false;
        }
        String[] parts = arg.trim().split("\\s+", 3);
        if (parts.length < 2) {
            throw new IllegalArgumentException("usage: service CLASS METHOD [JSON]");
        }
        JSONArray args = new JSONArray();
        if (parts.length > 2) {
            Object parsed = longs(JSON.parse(parts[2]));
            if (parsed instanceof JSONArray) {
                args = (JSONArray) parsed;
            } else {
                args.add(parsed);
            }
        }
        Class<?> cls = Class.forName(parts[0]);
        Method method = null;
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(parts[1]) && m.getParameterCount() == args.size()) {
                method = m;
                break;
            }
        }
        if (method == null) {
            throw new NoSuchMethodException(parts[0] + "." + parts[1] + " with " + args.size() + " argument(s)");
        }
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = args.get(i) == null ? null : convert(args.get(i), types[i]);
        }
        Object target = java.lang.reflect.Modifier.isStatic(method.getModifiers()) ? null
                : cls.getDeclaredConstructor().newInstance();
        Object result = method.invoke(target, values);
        out.println(method.getReturnType() == void.class ? "done"
                : JSON.toJSONString(result, OUT, SerializerFeature.DisableCircularReferenceDetect));
        return true;
    }

    /** Whole numbers as Long, as a Java caller passes ids in untyped maps and lists. */
    @SuppressWarnings("unchecked")
    private static Object longs(Object json) {
        if (json instanceof Integer) {
            return ((Integer) json).longValue();
        }
        if (json instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) json).entrySet()) {
                e.setValue(longs(e.getValue()));
            }
        } else if (json instanceof List) {
            List<Object> array = (List<Object>) json;
            for (int i = 0; i < array.size(); i++) {
                array.set(i, longs(array.get(i)));
            }
        }
        return json;
    }

    /**
     * A JSON value as the parameter type. For a parameter of type Object, {"@class": CLASS, "value": X}
     * gives X as CLASS. A class with a static deSerialize(String) (e.g. ListSelectedRowCollection) is
     * read with it, as the host reads what it serialised.
     */
    private static Object convert(Object json, Type type) throws Exception {
        if (type == Object.class && json instanceof JSONObject && ((JSONObject) json).containsKey("@class")) {
            type = Class.forName(((JSONObject) json).getString("@class"));
            json = ((JSONObject) json).get("value");
        }
        if (type instanceof Class) {
            try {
                Method read = ((Class<?>) type).getMethod("deSerialize", String.class);
                if (java.lang.reflect.Modifier.isStatic(read.getModifiers())) {
                    return read.invoke(null, JSON.toJSONString(json));
                }
            } catch (NoSuchMethodException e) {
                // no host serialisation form: plain JSON conversion below
            }
        }
        Object value = JSON.parseObject(JSON.toJSONString(json), type);
        return value instanceof Map || value instanceof List ? longs(value) : value;
    }
}
