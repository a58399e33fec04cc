/* Stand-in for the host platform: saves attachment records (bd_attachment) for uploaded files. */
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class AttachmentFieldServiceHelper {

    private AttachmentFieldServiceHelper() {
    }

    /**
     * One bd_attachment row per map, saved, returned in order. Map keys read: name, url, size, type,
     * uid, description, and the owner: entityNum (default formId), billPkId (or pkId / interid),
     * attKey (or fattachmentpanel). Row fields: id, name, url, size (long), type, uid, description,
     * entitynum, interid (text), attkey, creator, createtime.
     */
    public static List<DynamicObject> saveAttachments(String formId, String appId, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        if (attachments == null || attachments.isEmpty()) {
            return rows;
        }
        for (Map<String, Object> att : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
            row.set("id", DB.genLongId("bd_attachment"));
            row.set("name", text(att.get("name")));
            row.set("url", text(att.get("url")));
            Object size = att.get("size");
            row.set("size", size instanceof Number ? ((Number) size).longValue()
                    : size == null || text(size).isEmpty() ? 0L : Long.parseLong(text(size)));
            row.set("type", text(att.get("type")));
            row.set("uid", text(att.get("uid")));
            row.set("description", text(att.get("description")));
            row.set("entitynum", text(first(att, "entityNum", formId)));
            row.set("interid", text(first(att, "billPkId", first(att, "pkId", att.get("interid")))));
            row.set("attkey", text(first(att, "attKey", att.get("fattachmentpanel"))));
            row.set("creator", currentUser());
            row.set("createtime", new Date());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        return rows;
    }

    private static Object first(Map<String, Object> map, String key, Object fallback) {
        Object v = map.get(key);
        return v == null ? fallback : v;
    }

    private static String text(Object v) {
        return v == null ? "" : String.valueOf(v);
    }

    private static Object currentUser() {
        try {
            return RequestContext.get().getCurrUserId();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
