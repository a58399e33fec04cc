/*
 * Stand-in for the host platform: the controls of a page. A control's class comes from the form's
 * "controls" entry in the app's metadata ({key: class name}), else from what the key is: an entry
 * gives an entry grid, a base-data field a base-data edit, another field a field edit, a toolbar key
 * a toolbar, any other key a button. An operation column's cell items come from the form's
 * "operationItems" entry ({column key: [operation keys]}).
 */
package host.form;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import host.AppMeta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.mvc.form.FormView;

public final class Controls {

    private static final String PKG = "kd.bos.form.control.";
    private static final String FIELD_PKG = "kd.bos.form.field.";

    private Controls() {
    }

    public static String classFor(FormView view, String key) {
        JSONObject form = AppMeta.form(view.getFormId());
        if (form != null && form.getJSONObject("controls") != null && form.getJSONObject("controls").getString(key) != null) {
            String cls = form.getJSONObject("controls").getString(key);
            return cls.contains(".") ? cls : PKG + cls;
        }
        String entity = view.getEntityId();
        if (entity != null) {
            if (FieldMeta.entryOwnPath(entity, key) != null) {
                return PKG + "EntryGrid";
            }
            String type = FieldMeta.type(entity, key);
            if (type != null) {
                if (type.startsWith("basedata:")) {
                    return FIELD_PKG + "BasedataEdit";
                }
                if (type.startsWith("mulbasedata:")) {
                    return FIELD_PKG + "MulBasedataEdit";
                }
                return FIELD_PKG + "FieldEdit";
            }
        }
        String k = key.toLowerCase();
        if (k.startsWith("toolbar") || k.startsWith("tbmain") || k.endsWith("toolbar") || k.endsWith("toolbarap")) {
            return PKG + "Toolbar";
        }
        if (k.startsWith("lbl") || k.startsWith("label")) {
            return PKG + "Label";
        }
        if (k.startsWith("progressbar")) {
            return PKG + "ProgressBar";
        }
        if (k.startsWith("treeview")) {
            return PKG + "TreeView";
        }
        if (k.startsWith("entryentity") || k.endsWith("entry")) {
            return PKG + "EntryGrid";
        }
        return PKG + "Button";
    }

    public static Control create(FormView view, String key) {
        String cls = classFor(view, key);
        Control c;
        try {
            Class<?> type = Class.forName(cls);
            c = (Control) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("control " + key + ": " + e, e);
        }
        call(c, "setKey", String.class, key);
        call(c, "setView", kd.bos.form.IFormView.class, view);
        return c;
    }

    private static void call(Object target, String name, Class<?> argType, Object arg) {
        try {
            Method m = target.getClass().getMethod(name, argType);
            m.invoke(target, arg);
        } catch (NoSuchMethodException e) {
            // the control has no such member
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(name + ": " + e, e);
        }
    }

    /** The items of an operation column cell: the form's "operationItems" entry ({column: [operation keys]}). */
    public static List<OperationColItem> operationItems(FormView view, String column) {
        List<OperationColItem> items = new ArrayList<>();
        JSONObject form = AppMeta.form(view.getFormId());
        JSONObject all = form == null ? null : form.getJSONObject("operationItems");
        if (all != null && all.getJSONArray(column) != null) {
            for (String op : all.getJSONArray(column).toJavaList(String.class)) {
                items.add(new OperationColItem(op, new LocaleString(op)));
            }
        }
        return items;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> listeners(Object control, String getter) {
        List<Object> list = new ArrayList<>();
        if (control == null) {
            return list;
        }
        try {
            Object v = control.getClass().getMethod(getter).invoke(control);
            if (v instanceof Collection) {
                list.addAll((Collection<Object>) v);
            }
        } catch (NoSuchMethodException e) {
            // the control keeps no such listeners
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(getter + ": " + e, e);
        }
        return list;
    }

    public static List<Object> f7Listeners(Object control) {
        return listeners(control, "getBeforeF7SelectListeners");
    }

    /** Sets a grid's selected rows (and focus row) as the user would select them. */
    public static void select(Object grid, int[] rows) {
        for (String name : new String[] {"setSelectRows"}) {
            try {
                grid.getClass().getMethod(name, int[].class).invoke(grid, (Object) rows);
                return;
            } catch (NoSuchMethodException e) {
                // try the next name
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + ": " + e, e);
            }
        }
        throw new IllegalStateException(grid.getClass().getName() + " keeps no selection");
    }
}
