/* Stand-in for the host platform: app centre utilities (recursive delete, operation log, page permission). */
package kd.bos.devportal.common.util;

import java.io.File;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public final class AppUtils {

    private static final Log LOG = LogFactory.getLog(AppUtils.class);

    private AppUtils() {
    }

    /** Deletes the file, or the folder with all it holds. */
    public static boolean deleteKd(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        return file.delete();
    }

    /** Records an operation of the app centre in the host log. */
    public static void addLog(String entity, String operation, String message) {
        LOG.info("[" + entity + "] " + operation + ": " + message);
    }

    /** Whether the current user holds the permission item on the form. */
    public static boolean checkPagePermission(String formId, String permItemId) {
        RequestContext ctx = RequestContext.get();
        long userId = ctx == null ? 0L : ctx.getCurrUserId();
        return PermissionServiceHelper.checkPermission(userId, null, formId, permItemId);
    }
}
