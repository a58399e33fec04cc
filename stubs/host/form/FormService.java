/*
 * Stand-in for the host platform: the server side of pages opened without a client. A page is
 * configured by its show parameter, then actions are invoked on it by page id (loadData opens the
 * view and runs its open events; itemClick clicks a toolbar item, e.g. tblclose/close).
 */
package host.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

public final class FormService {

    private static final Map<String, FormShowParameter> CONFIGS = new ConcurrentHashMap<>();

    private FormService() {
    }

    public static void createConfig(FormShowParameter parameter) {
        if (parameter.getPageId() == null || parameter.getPageId().isEmpty()) {
            parameter.setPageId(Host.newPageId());
        }
        CONFIGS.put(parameter.getPageId(), parameter);
    }

    /** Runs the actions (JSON array of {key, methodName, args}) on the page; returns the page's view. */
    public static synchronized FormView batchInvokeAction(String pageId, String actionsJson) {
        JSONArray actions = JSON.parseArray(actionsJson);
        FormView view = Host.view(pageId);
        for (int i = 0; i < actions.size(); i++) {
            JSONObject action = actions.getJSONObject(i);
            String method = action.getString("methodName");
            JSONArray args = action.getJSONArray("args");
            if ("loadData".equals(method)) {
                FormShowParameter p = CONFIGS.get(pageId);
                if (p == null) {
                    throw new IllegalStateException("no page configured with id " + pageId);
                }
                FormView current = Host.current();
                view = ViewFactory.open(p, null);
                Host.setCurrent(current);
            } else if (view == null) {
                throw new IllegalStateException("no page with id " + pageId);
            } else if ("itemClick".equals(method)) {
                String item = args.getString(0);
                String op = args.size() > 1 ? args.getString(1) : null;
                view.fireItemClick(item, op);
            } else if ("click".equals(method)) {
                view.fireClick(action.getString("key"));
            } else if ("close".equals(method)) {
                view.close();
            } else {
                throw new UnsupportedOperationException("page action " + method);
            }
        }
        if (view != null && view.isClosed()) {
            CONFIGS.remove(pageId);
        }
        return view;
    }
}
