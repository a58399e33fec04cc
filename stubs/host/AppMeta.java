/*
 * Stand-in for the host platform: the app's metadata, as the host's designer would hold it.
 * Reads src/main/resources/ricc_metadata.json (forms: entity, plugins, list plugins, operation
 * plugins, list operations that need a selection; entities: table, columns, field types, entries),
 * only what a job needs.
 */
package host;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class AppMeta {

    private static JSONObject root;

    private AppMeta() {
    }

    private static synchronized JSONObject root() {
        if (root == null) {
            // every ricc_metadata.json on the class path (the app's, and a test's own entities) adds its forms and entities
            JSONObject merged = new JSONObject();
            try {
                Enumeration<URL> urls = AppMeta.class.getClassLoader().getResources("ricc_metadata.json");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        JSONObject one = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
                        for (String part : one.keySet()) {
                            JSONObject into = merged.getJSONObject(part);
                            merged.put(part, into == null ? one.getJSONObject(part) : merge(into, one.getJSONObject(part)));
                        }
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("ricc_metadata.json: " + e.getMessage(), e);
            }
            root = merged;
        }
        return root;
    }

    private static JSONObject merge(JSONObject into, JSONObject more) {
        into.putAll(more);
        return into;
    }

    /** The form's entry (entity, plugins, listPlugins, operations), or null for a form with no entry. */
    public static JSONObject form(String formId) {
        JSONObject forms = root().getJSONObject("forms");
        return forms == null ? null : forms.getJSONObject(formId);
    }

    /** The entity's entry (table, columns, fields, entries), or null when the default mapping holds. */
    public static JSONObject entity(String entity) {
        JSONObject entities = root().getJSONObject("entities");
        return entities == null ? null : entities.getJSONObject(entity);
    }

    /** The names in one part of the metadata ("forms" or "entities"). */
    public static java.util.Set<String> names(String part) {
        JSONObject p = root().getJSONObject(part);
        return p == null ? java.util.Collections.<String>emptySet() : p.keySet();
    }

    /** The entity a form edits: its "entity", or the form id itself. */
    public static String entityOf(String formId) {
        JSONObject form = form(formId);
        return form == null || form.getString("entity") == null ? formId : form.getString("entity");
    }
}
