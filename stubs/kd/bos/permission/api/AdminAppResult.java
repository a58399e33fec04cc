/* Stand-in for the host platform: the apps an administrator may manage (or "no range": all). */
package kd.bos.permission.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdminAppResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean needAdminAppRange;
    private List<String> appIds = new ArrayList<>();

    public AdminAppResult(boolean needAdminAppRange, List<String> appIds) {
        this.needAdminAppRange = needAdminAppRange;
        this.appIds = appIds == null ? new ArrayList<String>() : new ArrayList<>(appIds);
    }

    public boolean needAdminAppRange() {
        return needAdminAppRange;
    }

    /** The app ids (a mutable list). */
    public List<String> getAppIds() {
        return appIds;
    }
}
