/*
 * Stand-in for the host platform: the designer's metadata of apps, forms and entities, read from the
 * account's data (entities bos_devportal_bizapp, bos_devportal_bizunit, bos_formmeta) and, for the
 * app's own forms, from the app's metadata file (host.AppMeta; a form there has the id of its number).
 */
package host.misc;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.AppMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class HostMeta {

    public static final String BIZAPP = "bos_devportal_bizapp";
    private static final String BIZUNIT = "bos_devportal_bizunit";
    public static final String FORMMETA = "bos_formmeta";

    private HostMeta() {
    }

    private static boolean known(String number) {
        return number != null && (AppMeta.form(number) != null || AppMeta.entity(number) != null);
    }

    /** Ids of the entity's rows matching the filter (none when the entity holds no such rows). */
    static List<Object> ids(String entity, QFilter filter, String orderBy) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, "id", new QFilter[] {filter}, orderBy)) {
            ids.add(row.get("id"));
        }
        return ids;
    }

    public static AppMetadata app(String appId) {
        DynamicObject row = Rows.load(BIZAPP, appId);
        if (row == null) {
            return null;
        }
        AppMetadata meta = new AppMetadata();
        meta.setNumber(Rows.text(row, "number"));
        meta.setName(Rows.locale(Rows.value(row, "name")));
        meta.setBizCloudID(Rows.id(Rows.value(row, "bizcloud")));
        meta.setMasterId(Rows.id(Rows.value(row, "masterid")));
        String devType = Rows.text(row, "devtype");
        meta.setDevType(devType == null ? "1" : devType);
        meta.setInheritPath(Rows.text(row, "inheritpath"));
        meta.setIndustryId(Rows.id(Rows.value(row, "industry")));
        for (Object unitId : ids(BIZUNIT, new QFilter("bizappid", "=", appId), "seq")) {
            DynamicObject unit = Rows.load(BIZUNIT, unitId);
            if (unit == null) {
                continue;
            }
            AppFunctionPacketElement e = new AppFunctionPacketElement();
            e.setId(Rows.id(unit.getPkValue()));
            e.setName(Rows.locale(Rows.value(unit, "name")));
            String type = Rows.text(unit, "type");
            e.setType(type == null ? "0" : type);
            e.setParentId(Rows.id(Rows.value(unit, "parentid")));
            Object seq = Rows.value(unit, "seq");
            e.setSeq(seq instanceof Number ? ((Number) seq).intValue() : 0);
            meta.getAppFunctionPackets().add(e);
        }
        return meta;
    }

    /** The id of the form (or entity) with this number, or null. */
    public static String idByNumber(String number) {
        if (number == null) {
            return null;
        }
        List<Object> ids = ids(FORMMETA, new QFilter("number", "=", number), null);
        if (!ids.isEmpty()) {
            return Rows.id(ids.get(0));
        }
        return known(number) ? number : null;
    }

    /** The number of the form (or entity) with this id, or null. */
    public static String numberById(String id) {
        if (id == null) {
            return null;
        }
        DynamicObject row = Rows.load(FORMMETA, id);
        if (row != null) {
            return Rows.text(row, "number");
        }
        return known(id) ? id : null;
    }

    public static AbstractMetadata read(String id, MetaCategory category) {
        if (id == null) {
            return null;
        }
        DynamicObject row = Rows.load(FORMMETA, id);
        String number = row != null ? Rows.text(row, "number") : (known(id) ? id : null);
        if (number == null) {
            return null;
        }
        AbstractMetadata meta = category == MetaCategory.Entity ? entity(number) : form(number);
        if (row != null) {
            meta.setName(Rows.locale(Rows.value(row, "name")));
            meta.setInheritPath(Rows.text(row, "inheritpath"));
        } else {
            meta.setName(new LocaleString(number));
        }
        return meta;
    }

    /** A form's design: its controls from the app's metadata ("controls": [{"key", "type", ...}]). */
    private static FormMetadata form(String number) {
        // Only attachment panels get their own control class here, with just the maximum
        // attachment size set; every other control, whatever its type, becomes a plain ControlAp
        // that carries only its key. A form design read by the host keeps each control's own class
        // and properties.
        FormMetadata meta = new FormMetadata();
        JSONObject form = AppMeta.form(number);
        Object raw = form == null ? null : form.get("controls");
        JSONArray controls = raw instanceof JSONArray ? (JSONArray) raw : null;
        if (raw instanceof JSONObject) {
            // the form engine's shape {key: ControlClass}: one control per key
            controls = new JSONArray();
            for (String key : ((JSONObject) raw).keySet()) {
                JSONObject c = new JSONObject();
                c.put("key", key);
                c.put("type", ((JSONObject) raw).getString(key));
                controls.add(c);
            }
        }
        if (controls != null) {
            for (int i = 0; i < controls.size(); i++) {
                JSONObject c = controls.getJSONObject(i);
                ControlAp<?> ap;
                if ("attachmentpanel".equalsIgnoreCase(c.getString("type"))) {
                    AttachmentPanelAp p = new AttachmentPanelAp();
                    p.setMaxAtmSize(c.getIntValue("maxAtmSize"));
                    ap = p;
                } else {
                    ap = new ControlAp<Object>();
                }
                ap.setKey(c.getString("key"));
                meta.getItems().add(ap);
            }
        }
        return meta;
    }

    /** An entity's design: its fields' columns (the default mapping unless the app's metadata says otherwise). */
    private static EntityMetadata entity(String number) {
        // Column names come only from the app's metadata or are formed as "f" plus the field key,
        // and any error in looking up the entity type is swallowed. The host takes each field's
        // column from the entity's stored design instead.
        EntityMetadata meta = new EntityMetadata();
        JSONObject e = AppMeta.entity(number);
        JSONObject columns = e == null ? null : e.getJSONObject("columns");
        JSONObject fields = e == null ? null : e.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                String col = columns == null ? null : columns.getString(key);
                meta.getFields().add(new Field(key, col == null ? "f" + key : col));
            }
        }
        if (columns != null) {
            for (String key : columns.keySet()) {
                if (meta.getFieldByKey(key) == null) {
                    meta.getFields().add(new Field(key, columns.getString(key)));
                }
            }
        }
        try {
            for (String key : EntityMetadataCache.getDataEntityType(number).getAllFields().keySet()) {
                if (meta.getFieldByKey(key) == null) {
                    meta.getFields().add(new Field(key, "f" + key));
                }
            }
        } catch (RuntimeException ex) {
            // an entity the host does not know has only the fields the app's metadata names
        }
        return meta;
    }
}
