/* Stand-in for the host platform: language resources; gives the text itself, formatted only when args are given. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (description == null) {
            return null;
        }
        if (args == null || args.length == 0) {
            return description;
        }
        return String.format(description, args);
    }

    public static String loadKDString(String description, String resourceId, String systemType) {
        return description;
    }
}
