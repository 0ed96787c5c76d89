/*
 * Prints D lines to standard output and E lines to standard error, but only after
 * setEnablePrint(true); until then every call does nothing.
 */
package rogo.iot.module.platform;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Log printing. Each call prints one line: a time stamp, the level and the arguments joined by
 * spaces; a Throwable argument adds its stack trace.
 */
public final class ILogR {

    /**
     * Volatile, so a switch made on one thread reaches logging calls on every other thread.
     */
    private static volatile boolean enablePrint = false;

    private ILogR() {
    }

    public static void setEnablePrint(boolean enable) {
        enablePrint = enable;
    }

    public static void D(Object... args) {
        if (enablePrint) {
            System.out.print(format("D", args));
        }
    }

    public static void E(Object... args) {
        if (enablePrint) {
            System.err.print(format("E", args));
        }
    }

    private static String format(String level, Object[] args) {
        StringBuilder line = new StringBuilder();
        // A new SimpleDateFormat per call, since one instance must not be shared between threads.
        line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
                .append(' ').append(level);
        // Stack traces are gathered apart, so they follow the whole line rather than breaking it.
        StringWriter traces = new StringWriter();
        // A null array, as from E((Object[]) null), prints only time and level.
        if (args != null) {
            for (Object arg : args) {
                line.append(' ').append(arg);
                if (arg instanceof Throwable) {
                    ((Throwable) arg).printStackTrace(new PrintWriter(traces));
                }
            }
        }
        return line.append(System.lineSeparator()).append(traces).toString();
    }
}
