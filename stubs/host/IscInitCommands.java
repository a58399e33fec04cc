/*
 * Stand-in for the host platform: the console command "iscinit", which starts the integration-scheme
 * initialisation as its caller (the scheme configuration page, absent from the app) would: the scheme
 * configuration record (ricc_schemeconfig 1384008697021203456) gets the sub-task rows of
 * IscInitActionHelper.createSubTaskEntries(), then each action of createIscInitActions() runs in order,
 * and each row's status (1 waiting, 2 running, 3 done, 4 failed), progress and details are printed as
 * stored.
 */
package host;

import java.io.PrintStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sys.ricc.business.schemeconfig.Action;
import kd.sys.ricc.business.schemeconfig.IscInitActionHelper;

public final class IscInitCommands {

    private static final long SCHEME_CONFIG_PK = 1384008697021203456L;

    private static final String SCHEME_CONFIG = "ricc_schemeconfig";

    private IscInitCommands() {
    }

    public static boolean handle(String cmd, String arg, PrintStream out) {
        if (!"iscinit".equals(cmd)) {
            return false;
        }
        DynamicObject config = BusinessDataServiceHelper.loadSingle(SCHEME_CONFIG_PK, SCHEME_CONFIG);
        if (config == null) {
            throw new IllegalStateException("no scheme configuration " + SCHEME_CONFIG_PK + " (" + SCHEME_CONFIG + ")");
        }
        DynamicObjectCollection rows = config.getDynamicObjectCollection("entryentity");
        rows.clear();
        rows.addAll(IscInitActionHelper.createSubTaskEntries());
        SaveServiceHelper.save(new DynamicObject[] {config});
        for (Action action : IscInitActionHelper.createIscInitActions()) {
            action.execute();
        }
        config = BusinessDataServiceHelper.loadSingle(SCHEME_CONFIG_PK, SCHEME_CONFIG);
        for (DynamicObject row : config.getDynamicObjectCollection("entryentity")) {
            out.println(row.get("fserialnum") + " " + row.get("task_name") + ": status=" + row.get("taskstatus")
                    + " progress=" + row.get("progress") + " " + row.get("impledetails_tag"));
        }
        return true;
    }
}
