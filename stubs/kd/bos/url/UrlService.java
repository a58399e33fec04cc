/* Stand-in for the host platform: this environment's addresses. */
package kd.bos.url;

import host.web.WebServer;

public final class UrlService {

    private UrlService() {
    }

    /** e.g. "http://127.0.0.1:8090/ierp" (no trailing slash); see host.web.WebServer. */
    public static String getDomainContextUrl() {
        return WebServer.contextUrl();
    }
}
