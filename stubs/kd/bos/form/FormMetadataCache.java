/* Stand-in for the host platform: form configurations, from the app's metadata file (form entry keys entity, listFormId, f7ListFormId, appId) and the forms stored in bos_formmeta. */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import host.AppMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** A fresh config of the form (callers may change it), or null for an unknown form. */
    public static FormConfig getFormConfig(String formId) {
        if (formId == null || formId.isEmpty()) {
            return null;
        }
        JSONObject form = AppMeta.form(formId);
        if (form == null && AppMeta.entity(formId) == null && !storedForm(formId)) {
            return null;
        }
        FormConfig config = new FormConfig();
        config.setFormId(formId);
        config.setEntityTypeId(AppMeta.entityOf(formId));
        config.setListFormId(text(form, "listFormId", "bos_list"));
        config.setF7ListFormId(text(form, "f7ListFormId", "bos_listf7"));
        config.setAppId(text(form, "appId", null));
        return config;
    }

    /** The config of the form's list (its listFormId / f7ListFormId), or null for an unknown form. */
    public static FormConfig getListFormConfig(String formId) {
        return getFormConfig(formId);
    }

    /** The app the form belongs to: the metadata's appId, else the entity type's app. */
    public static String getFormAppId(String formId) {
        FormConfig config = getFormConfig(formId);
        if (config != null && config.getAppId() != null) {
            return config.getAppId();
        }
        try {
            return kd.bos.entity.EntityMetadataCache.getDataEntityType(AppMeta.entityOf(formId)).getAppId();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean storedForm(String formId) {
        try {
            DynamicObject row = QueryServiceHelper.queryOne("bos_formmeta", "id",
                    new QFilter[] {new QFilter("number", "=", formId)});
            return row != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static String text(JSONObject form, String key, String def) {
        String v = form == null ? null : form.getString(key);
        return v == null ? def : v;
    }
}
