/*
 * Logs through java.util.logging and passes every message through LogContext.mask first. Messages
 * are built inside suppliers, so formatting, argument suppliers and masking run only when the
 * level is enabled. Instance methods use a logger named after the given class; the static entering
 * and exiting write FINER records with that class and the method name through logp.
 */
package connector.common;

import connector.common.logging.LogContext;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through the class's {@code Logger}, masking sensitive values.
 */
public class LoggingUtil {

    private final Logger logger;

    public LoggingUtil(final Class<?> type) {
        logger = Logger.getLogger(type.getName());
    }

    public void debug(final String message) {
        logger.fine(() -> LogContext.mask(message));
    }

    public void debug(final String pattern, final Supplier<?>... args) {
        // MessageFormat fills {0}, {1} and so on from the suppliers' values, so ("took {0} ms", ()
        // -> 5) gives "took 5 ms", and the whole text is then masked.
        logger.fine(() -> LogContext.mask(MessageFormat.format(pattern, Arrays.stream(args).map(Supplier::get).toArray())));
    }

    public void error(final Supplier<String> message, final Throwable thrown) {
        logger.log(Level.SEVERE, thrown, () -> LogContext.mask(message.get()));
    }

    public static void entering(final Class<?> type, final String method, final Object params) {
        trace(type, method, () -> "ENTRY " + params);
    }

    public static void exiting(final Class<?> type, final String method, final Object params, final Object result) {
        // The result and params are rendered with toString, so a token's text is hidden only if
        // its values were added to LogContext.
        trace(type, method, () -> "RETURN " + result + " for " + params);
    }

    private static void trace(final Class<?> type, final String method, final Supplier<String> message) {
        Logger.getLogger(type.getName()).logp(Level.FINER, type.getName(), method, () -> LogContext.mask(message.get()));
    }
}
