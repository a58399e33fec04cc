/* Stand-in for the host platform: where a field lives in an entity (header, entry, sub-entry) and its type, from the app's metadata. */
package host.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import host.AppMeta;

public final class FieldMeta {

    private FieldMeta() {
    }

    /** Path of entry names from the header down to the entry that holds the field (empty for a header field), or null if unknown. */
    public static List<String> entryPath(String entity, String field) {
        JSONObject meta = AppMeta.entity(entity);
        if (meta == null) {
            return null;
        }
        return find(meta, field, new ArrayList<String>());
    }

    private static List<String> find(JSONObject node, String field, List<String> path) {
        JSONObject fields = node.getJSONObject("fields");
        if (fields != null && fields.containsKey(field) && !isEntryType(fields.getString(field))) {
            return path;
        }
        JSONObject columns = node.getJSONObject("columns");
        if (columns != null && columns.containsKey(field)) {
            return path;
        }
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                List<String> sub = new ArrayList<>(path);
                sub.add(e.getKey());
                List<String> found = find((JSONObject) e.getValue(), field, sub);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Path of entry names down to and including the named entry, or null. */
    public static List<String> entryOwnPath(String entity, String entry) {
        JSONObject meta = AppMeta.entity(entity);
        return meta == null ? null : findEntry(meta, entry, new ArrayList<String>());
    }

    private static List<String> findEntry(JSONObject node, String entry, List<String> path) {
        JSONObject entries = node.getJSONObject("entries");
        if (entries == null) {
            return null;
        }
        for (Map.Entry<String, Object> e : entries.entrySet()) {
            List<String> sub = new ArrayList<>(path);
            sub.add(e.getKey());
            if (e.getKey().equals(entry)) {
                return sub;
            }
            List<String> found = findEntry((JSONObject) e.getValue(), entry, sub);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The field's declared type, or null. */
    public static String type(String entity, String field) {
        JSONObject meta = AppMeta.entity(entity);
        return meta == null ? null : findType(meta, field);
    }

    private static String findType(JSONObject node, String field) {
        JSONObject fields = node.getJSONObject("fields");
        if (fields != null && fields.containsKey(field)) {
            return fields.getString(field);
        }
        JSONObject entries = node.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                String t = findType((JSONObject) e.getValue(), field);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The metadata node of the entity's entry at the given entry path (the entity's when empty), or null. */
    private static JSONObject node(String entity, List<String> path) {
        JSONObject node = AppMeta.entity(entity);
        for (String p : path) {
            if (node == null || node.getJSONObject("entries") == null) {
                return null;
            }
            node = node.getJSONObject("entries").getJSONObject(p);
        }
        return node;
    }

    /** Entry names of the entity directly under the given entry path (top-level when path is empty). */
    public static List<String> entries(String entity, List<String> path) {
        List<String> names = new ArrayList<>();
        JSONObject node = node(entity, path);
        if (node != null && node.getJSONObject("entries") != null) {
            names.addAll(node.getJSONObject("entries").keySet());
        }
        return names;
    }

    /** Declared header (or entry) field names under the given entry path. */
    public static List<String> fields(String entity, List<String> path) {
        List<String> names = new ArrayList<>();
        JSONObject node = node(entity, path);
        if (node != null) {
            if (node.getJSONObject("fields") != null) {
                for (Map.Entry<String, Object> e : node.getJSONObject("fields").entrySet()) {
                    if (!isEntryType(String.valueOf(e.getValue()))) {
                        names.add(e.getKey());
                    }
                }
            }
            if (node.getJSONObject("columns") != null) {
                for (String c : node.getJSONObject("columns").keySet()) {
                    if (!names.contains(c)) {
                        names.add(c);
                    }
                }
            }
        }
        return names;
    }

    static boolean isEntryType(String type) {
        return "entry".equals(type) || "subentry".equals(type);
    }
}
