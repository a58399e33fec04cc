/* Stand-in for the host platform: the host's logger interface. */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object... args);

    void info(String msg, Throwable t);

    void warn(String msg);

    void error(String msg);

    void error(String format, Object... args);

    void error(String msg, Throwable t);

    void error(Throwable t);
}
