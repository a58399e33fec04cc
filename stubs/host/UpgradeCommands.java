/*
 * Stand-in for the host platform: the deployment's run of an app's upgrade hooks. `upgrade CLASS [VER]` runs
 * the IUpgradeService's before hook, then its after hook, as the host does around the app's SQL files, and
 * prints each result.
 */
package host;

import java.io.PrintStream;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public final class UpgradeCommands {

    private UpgradeCommands() {
    }

    public static boolean handle(String cmd, String arg, PrintStream out) throws Exception {
        if (!"upgrade".equals(cmd)) {
            return false;
        }
        String[] a = arg.split("\\s+");
        IUpgradeService service = (IUpgradeService) Class.forName(a[0]).newInstance();
        String ver = a.length > 1 ? a[1] : "1.0";
        UpgradeResult before = service.beforeExecuteSqlWithResult(ver, "1", "sys", "");
        out.println("before: " + before);
        UpgradeResult after = service.afterExecuteSqlWithResult(ver, "1", "sys", "");
        out.println("after: " + after);
        return true;
    }
}
