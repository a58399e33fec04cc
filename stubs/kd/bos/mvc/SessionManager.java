/* Stand-in for the host platform: the open pages of the session, by page id. */
package kd.bos.mvc;

import host.form.Host;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.FormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    public IPageCache getPageCache(String pageId) {
        FormView view = Host.view(pageId);
        return view == null ? null : view.getPageCache();
    }
}
