/*
 * Stand-in for the host platform: creates the view of a form from the app's metadata (its entity,
 * its plugins or list plugins), runs its open events, and prints data the way the console shows it.
 */
package host.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.AppMeta;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

public final class ViewFactory {

    /** Custom param the stand-in uses to open a bill as a copy of the given pk. */
    public static final String COPY_FROM = "host_copyfrom";

    private ViewFactory() {
    }

    public static List<String> names(String formId, String key) {
        JSONObject form = AppMeta.form(formId);
        JSONArray arr = form == null ? null : form.getJSONArray(key);
        return arr == null ? Collections.<String>emptyList() : arr.toJavaList(String.class);
    }

    /** Opens the form the parameter names; its plugins get the open events. Null if a plugin cancelled. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        String formId = parameter.getFormId();
        FormView view;
        Object pk = null;
        boolean copy = false;
        if (parameter instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) parameter;
            String billFormId = lp.getBillFormId() == null ? formId : lp.getBillFormId();
            ListView list = new ListView(lp, billFormId, AppMeta.entityOf(billFormId));
            list.addPlugins(names(billFormId, "listPlugins"));
            view = list;
        } else {
            BillModel model = new BillModel(AppMeta.entityOf(formId));
            if (parameter instanceof BillShowParameter) {
                pk = ((BillShowParameter) parameter).getPkId();
            }
            Object copyFrom = parameter.getCustomParam(COPY_FROM);
            if (copyFrom != null) {
                pk = copyFrom;
                copy = true;
            }
            if (isEmptyPk(pk)) {
                pk = null;
            }
            if (parameter.getStatus() == null || pk == null || copy) {
                parameter.setStatus(pk == null || copy ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            }
            view = new BillView(parameter, model);
            view.addPlugins(names(formId, "plugins"));
        }
        view.setParentFormView(parent);
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            // the first page of a chain stands for the host's main page, the root of the pages opened from it
            String root = parent.getFormShowParameter().getRootPageId();
            parameter.setRootPageId(root == null ? parent.getPageId() : root);
        }
        Host.register(view);
        if (!view.firePreOpen()) {
            Host.unregister(view);
            return null;
        }
        if (pk == null && parameter instanceof BillShowParameter && !isEmptyPk(((BillShowParameter) parameter).getPkId())) {
            // preOpenForm named the record to open
            pk = ((BillShowParameter) parameter).getPkId();
            parameter.setStatus(OperationStatus.EDIT);
        }
        Host.setCurrent(view);
        try {
            view.fireOpen(pk, copy);
        } catch (RuntimeException | Error e) {
            // a failed open leaves the parent page current
            Host.unregister(view);
            Host.setCurrent(parent);
            throw e;
        }
        return view;
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || "0".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /** Clears the ids of a data entity and its entry rows, and sets a draft status: what a copy starts from. */
    public static void resetIds(String entity, DynamicObject data) {
        data.set("id", 0L);
        String statusField = OperationRunner.statusField(entity);
        if (statusField != null) {
            data.set(statusField, "A");
        }
        for (Object v : new ArrayList<>(data.rawValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    resetRow(row);
                }
            }
        }
    }

    private static void resetRow(DynamicObject row) {
        row.set("id", 0L);
        for (Object v : new ArrayList<>(row.rawValues().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject sub : (DynamicObjectCollection) v) {
                    resetRow(sub);
                }
            }
        }
    }

    public static IDataEntityProperty property(String key) {
        return new DynamicSimpleProperty(key, Object.class);
    }

    /** The entry holding a field (innermost), or null for a header field. */
    public static String entryOf(String entity, String field) {
        List<String> path = entity == null ? null : FieldMeta.entryPath(entity, field);
        return path == null || path.isEmpty() ? null : path.get(path.size() - 1);
    }

    /** The list an F7 on the field opens: the referenced entity's list. */
    public static ListShowParameter f7Parameter(String entity, String field) {
        String type = entity == null ? null : FieldMeta.type(entity, field);
        String ref = type != null && type.indexOf(':') > 0 ? type.substring(type.indexOf(':') + 1) : field;
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(ref);
        return p;
    }

    @SuppressWarnings("unchecked")
    public static <T> T service(FormView view, Class<T> type) {
        return (T) ClientProxy.of(view, type);
    }

    // ---- printing ----

    public static void printData(String entity, DynamicObject data) {
        StringBuilder header = new StringBuilder("  ");
        List<String> entries = new ArrayList<>();
        Map<String, Object> values = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : data.getDataEntityType().getProperties()) {
            values.put(p.getName(), data.get(p.getName()));
        }
        values.putAll(data.rawValues());
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                entries.add(e.getKey());
                continue;
            }
            header.append(e.getKey()).append('=').append(text(e.getValue())).append("  ");
        }
        Host.print(header.toString().replaceAll("\\s+$", ""));
        for (String entry : entries) {
            printRows(entry, (DynamicObjectCollection) values.get(entry), "  ");
        }
    }

    private static void printRows(String entry, DynamicObjectCollection rows, String indent) {
        Host.print(indent + "entry " + entry + " (" + rows.size() + " rows)");
        for (int i = 0; i < rows.size(); i++) {
            StringBuilder sb = new StringBuilder(indent + "  [" + i + "] ");
            List<String> subs = new ArrayList<>();
            for (Map.Entry<String, Object> e : rows.get(i).rawValues().entrySet()) {
                if (e.getValue() instanceof DynamicObjectCollection) {
                    subs.add(e.getKey());
                    continue;
                }
                sb.append(e.getKey()).append('=').append(text(e.getValue())).append("  ");
            }
            Host.print(sb.toString().replaceAll("\\s+$", ""));
            for (String sub : subs) {
                printRows(sub, (DynamicObjectCollection) rows.get(i).rawValues().get(sub), indent + "    ");
            }
        }
    }

    public static String text(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            Object number = ref.rawValues().get("number");
            Object name = ref.rawValues().get("name");
            return "{" + ref.getPkValue() + (number == null ? "" : " " + number) + (name == null ? "" : " " + name) + "}";
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
        }
        return String.valueOf(v);
    }
}
