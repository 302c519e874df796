/*
 * Checks three cases. A token that already carries a scheme, such as SSWS, is used as is, and a
 * bare token gets the Bearer prefix; each result is also written to accesstoken. A missing
 * apiToken throws WebServicesSdkAuthException.
 */
package connector.sdk.webservices.auth.impl;

import static org.junit.jupiter.api.Assertions.*;

import connector.sdk.webservices.exception.WebServicesSdkAuthException;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

class ApiTokenAuthenticationTest {

    @Test
    void authenticateTurnsTheApiTokenIntoTheAuthorizationValue() {
        final Map<String, Object> typed = new HashMap<>(Map.of("apiToken", "SSWS abc"));
        assertEquals("SSWS abc", new ApiTokenAuthentication(typed, new HashMap<>()).authenticate());
        assertEquals("SSWS abc", typed.get("accesstoken"));
        final Map<String, Object> bare = new HashMap<>(Map.of("apiToken", "abc"));
        assertEquals("Bearer abc", new ApiTokenAuthentication(bare, new HashMap<>()).authenticate());
        assertEquals("Bearer abc", bare.get("accesstoken"));
        assertThrows(WebServicesSdkAuthException.class, () -> new ApiTokenAuthentication(new HashMap<>(), new HashMap<>()).authenticate());
    }
}
