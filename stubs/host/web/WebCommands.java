/* Stand-in for the host platform: console commands serve, api, openapi. */
package host.web;

import java.io.PrintStream;

public final class WebCommands {

    private WebCommands() {
    }

    /**
     * serve PORT        start the web API server (0 = any free port); prints its base URL
     * api NAME JSON     call a web API plug-in in-process; prints the ApiResult JSON
     * openapi PATH JSON call an open-API method in-process; prints the result JSON
     * Returns false for other commands.
     */
    public static boolean handle(String cmd, String arg, PrintStream out) {
        String a = arg == null ? "" : arg.trim();
        try {
            if ("serve".equals(cmd)) {
                int p = WebServer.start(a.isEmpty() ? 0 : Integer.parseInt(a));
                out.println("serving " + WebServer.contextUrl() + " (port " + p + ")");
                out.println("web APIs: " + ApiDispatcher.webApiNames());
                out.println("open APIs: " + ApiDispatcher.openApiPaths());
                return true;
            }
            if ("api".equals(cmd)) {
                String[] parts = split(a);
                out.println(ApiDispatcher.toJson(ApiDispatcher.callWebApi(parts[0], parts[1])));
                return true;
            }
            if ("openapi".equals(cmd)) {
                String[] parts = split(a);
                out.println(ApiDispatcher.toJson(ApiDispatcher.callOpenApi(parts[0], parts[1])));
                return true;
            }
        } catch (Exception e) {
            out.println("error: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return true;
        }
        return false;
    }

    static String[] split(String arg) {
        int sp = arg.indexOf(' ');
        return sp < 0 ? new String[] {arg, "{}"} : new String[] {arg.substring(0, sp), arg.substring(sp + 1).trim()};
    }
}
