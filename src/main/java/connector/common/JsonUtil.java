/*
 * Converts between JSON and objects through one Gson whose naming policy maps camelCase fields to
 * lower-case underscore names, so accessToken reads access_token.
 */
package connector.common;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * JSON conversion with OAuth2's snake_case field names, e.g. accessToken as access_token.
 */
public final class JsonUtil {

    private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    public static <T> T parseJson(final String json, final Class<? extends T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(final Object value) {
        return GSON.toJson(value);
    }
}
