/* Stand-in for the host platform: hands out loggers that print to standard error. */
package kd.bos.logging;

import host.misc.StderrLog;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        return new StderrLog(type == null ? "?" : type.getName());
    }
}
