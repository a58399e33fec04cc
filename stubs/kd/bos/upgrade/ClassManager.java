/* Stand-in for the host platform: the per-account class loading of extension jars; reset drops what was loaded. */
package kd.bos.upgrade;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClassManager {

    private static final Map<String, Integer> RESETS = new ConcurrentHashMap<>();

    private ClassManager() {
    }

    /** Forgets the account's loaded extension classes, so they load afresh. */
    public static void reset(String accountId) {
        RESETS.merge(accountId == null ? "" : accountId, 1, Integer::sum);
        System.err.println("[host] class cache reset for account " + accountId);
    }
}
