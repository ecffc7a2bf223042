// Stand-in for the host platform's logger: "{}" placeholders, one line to standard error; a
// trailing Throwable prints its stack trace. Debug lines show when log.debug=true.
package kd.bos.logging;

import java.time.LocalDateTime;

public class Log {

    private static final boolean DEBUG = Boolean.getBoolean("log.debug");

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String format, Object... args) {
        if (DEBUG) {
            write("DEBUG", format, args);
        }
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void warn(String format, Object... args) {
        write("WARN", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    private void write(String level, String format, Object... args) {
        StringBuilder line = new StringBuilder().append(LocalDateTime.now()).append(' ').append(level).append(' ')
                .append(Thread.currentThread().getName()).append(' ').append(name).append(" - ");
        int argIndex = 0;
        int from = 0;
        for (int at = format.indexOf("{}"); at >= 0 && argIndex < args.length; at = format.indexOf("{}", from)) {
            line.append(format, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        line.append(format.substring(from));
        Throwable error = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        synchronized (System.err) {
            System.err.println(line);
            if (null != error) {
                error.printStackTrace();
            }
        }
    }
}
