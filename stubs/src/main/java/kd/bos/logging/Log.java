// Stand-in for the host platform's logger: writes to stderr at or above the level in system property param.log.level (default warn).
package kd.bos.logging;

/**
 * Each call reads the level property afresh, and an unknown level name acts as warn; messages go
 * to stderr with level and class name, followed by a throwable's stack trace when one is given.
 */
public class Log {
    private static final String[] LEVELS = {"debug", "info", "warn", "error"};

    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void debug(String msg) {
        write(0, msg, null);
    }

    public void info(String msg) {
        write(1, msg, null);
    }

    /** Each "{}" in the message takes the next argument. */
    public void info(String msg, Object... args) {
        if (enabled(1)) {
            StringBuilder sb = new StringBuilder();
            int from = 0;
            int next = 0;
            int at;
            while (next < args.length && (at = msg.indexOf("{}", from)) >= 0) {
                sb.append(msg, from, at).append(args[next++]);
                from = at + 2;
            }
            write(1, sb.append(msg.substring(from)).toString(), null);
        }
    }

    public void warn(String msg) {
        write(2, msg, null);
    }

    public void error(String msg) {
        write(3, msg, null);
    }

    public void error(Throwable e) {
        write(3, String.valueOf(e), e);
    }

    public void error(String msg, Throwable e) {
        write(3, msg, e);
    }

    private static boolean enabled(int level) {
        String min = System.getProperty("param.log.level", "warn");
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i].equalsIgnoreCase(min)) {
                return level >= i;
            }
        }
        return level >= 2;
    }

    private void write(int level, String msg, Throwable e) {
        if (enabled(level)) {
            System.err.println("[" + LEVELS[level].toUpperCase() + "] " + name + ": " + msg);
            if (e != null) {
                e.printStackTrace();
            }
        }
    }
}
