/*
 * Treats null and empty alike for strings, collections and maps, so callers reading optional
 * attributes need no separate null check.
 */
package connector.common;

import java.util.Collection;
import java.util.Map;

/**
 * Null-safe emptiness checks.
 */
public final class Util {

    public static boolean isEmpty(final String value) {
        return null == value || value.isEmpty();
    }

    public static boolean isEmpty(final Collection<?> values) {
        return null == values || values.isEmpty();
    }

    public static boolean isEmpty(final Map<?, ?> values) {
        return null == values || values.isEmpty();
    }
}
