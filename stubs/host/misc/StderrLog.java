/* Stand-in for the host platform: a simple logger printing to standard error, with {} placeholders. */
package host.misc;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;

public class StderrLog implements Log {

    /** Lowest level printed: DEBUG, INFO, WARN or ERROR (system property host.log.level, default INFO). */
    private static final int LEVEL = level(System.getProperty("host.log.level", "INFO"));

    private final String name;

    public StderrLog(String name) {
        int dot = name.lastIndexOf('.');
        this.name = dot < 0 ? name : name.substring(dot + 1);
    }

    private static int level(String s) {
        switch (s.toUpperCase()) {
            case "DEBUG":
                return 0;
            case "WARN":
                return 2;
            case "ERROR":
                return 3;
            case "OFF":
                return 4;
            default:
                return 1;
        }
    }

    /** Replaces each {} with the next argument; a last Throwable argument left over is printed as a trace. */
    static String format(String fmt, Object[] args) {
        if (fmt == null || args == null || args.length == 0) {
            return fmt;
        }
        StringBuilder sb = new StringBuilder();
        int argIdx = 0;
        int i = 0;
        while (i < fmt.length()) {
            int j = fmt.indexOf("{}", i);
            if (j < 0 || argIdx >= args.length) {
                sb.append(fmt.substring(i));
                break;
            }
            sb.append(fmt, i, j).append(args[argIdx++]);
            i = j + 2;
        }
        return sb.toString();
    }

    private void print(int lvl, String tag, String msg, Throwable t) {
        if (lvl < LEVEL) {
            return;
        }
        String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
        synchronized (System.err) {
            System.err.println(time + " " + tag + " [" + name + "] " + msg);
            if (t != null) {
                t.printStackTrace(System.err);
            }
        }
    }

    private static Throwable lastThrowable(Object[] args) {
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }

    @Override
    public void info(String msg) {
        print(1, "INFO", msg, null);
    }

    @Override
    public void info(String format, Object... args) {
        print(1, "INFO", format(format, args), lastThrowable(args));
    }

    @Override
    public void info(String msg, Throwable t) {
        print(1, "INFO", msg, t);
    }

    @Override
    public void warn(String msg) {
        print(2, "WARN", msg, null);
    }

    @Override
    public void error(String msg) {
        print(3, "ERROR", msg, null);
    }

    @Override
    public void error(String format, Object... args) {
        print(3, "ERROR", format(format, args), lastThrowable(args));
    }

    @Override
    public void error(String msg, Throwable t) {
        print(3, "ERROR", msg, t);
    }

    @Override
    public void error(Throwable t) {
        print(3, "ERROR", String.valueOf(t), t);
    }
}
