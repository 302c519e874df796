/*
 * Keeps one process-wide concurrent set of values; mask replaces each occurrence of every one of
 * them with ****.
 */
package connector.common.logging;

import connector.common.Util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the sensitive values, such as tokens, that log output must never show.
 */
public final class LogContext {

    private static final Set<String> SENSITIVE_VALUES = ConcurrentHashMap.newKeySet();

    public static void addSensitiveValue(final String value) {
        // Null and empty values are skipped, since replacing an empty string would put ****
        // between every character.
        if (!Util.isEmpty(value)) {
            SENSITIVE_VALUES.add(value);
        }
    }

    public static String mask(final String message) {
        String masked = message;
        for (final String value : SENSITIVE_VALUES) {
            masked = masked.replace(value, "****");
        }
        return masked;
    }
}
