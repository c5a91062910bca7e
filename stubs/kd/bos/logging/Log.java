/*
 * Stand-in for the platform's logger: writes through java.util.logging; "{}" placeholders are
 * filled from the arguments in order, and a trailing Throwable is logged with its stack trace.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void debug(String msg, Object... args) {
        log(Level.FINE, msg, args);
    }

    public void info(String msg, Object... args) {
        log(Level.INFO, msg, args);
    }

    public void warn(String msg, Object... args) {
        log(Level.WARNING, msg, args);
    }

    public void error(String msg, Object... args) {
        log(Level.SEVERE, msg, args);
    }

    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
    }

    private void log(Level level, String msg, Object... args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        Throwable thrown = null;
        int count = args == null ? 0 : args.length;
        if (count > 0 && args[count - 1] instanceof Throwable) {
            thrown = (Throwable) args[count - 1];
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int pos;
        while (msg != null && i < count && (pos = msg.indexOf("{}", from)) >= 0) {
            sb.append(msg, from, pos).append(args[i++]);
            from = pos + 2;
        }
        if (msg != null) {
            sb.append(msg.substring(from));
        }
        logger.log(level, sb.toString(), thrown);
    }
}
