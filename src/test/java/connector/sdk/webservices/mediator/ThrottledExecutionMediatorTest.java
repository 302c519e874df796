/*
 * Checks against a TokenServer that the throttled mediator refuses a null URL, and that it spreads
 * calls past the rate limit instead of getting 429. It also checks that a refused OAuth2 token is
 * renewed and the call sent again.
 */
package connector.sdk.webservices.mediator;

import static org.junit.jupiter.api.Assertions.*;

import connector.sdk.webservices.auth.impl.ApiTokenAuthentication;
import connector.sdk.webservices.auth.impl.OAuth2Authentication;
import org.junit.jupiter.api.Test;
import stubs.TokenServer;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

class ThrottledExecutionMediatorTest {

    @Test
    void callsPastTheRateLimitWaitForTheReset() throws Exception {
        final TokenServer server = new TokenServer();
        // A bare token is sent as Bearer api-token, which the server accepts.
        final Map<String, Object> attributes = new HashMap<>(Map.of("apiToken", TokenServer.API_TOKEN));
        final ThrottledExecutionMediator mediator = new ThrottledExecutionMediator(attributes);
        assertFalse(mediator.initialize(null, null, null, null, null));
        assertTrue(mediator.initialize(new URL(server.url()), null, null, null, new ApiTokenAuthentication(attributes, new HashMap<>())));
        final long start = System.currentTimeMillis();
        // Four calls against a limit of three: the third answer reports 0 remaining with a reset
        // of 1 s, so the fourth must wait about 1000 ms to get 200 instead of 429.
        for (int call = 0; call <= TokenServer.LIMIT; call++) {
            assertEquals(200, mediator.execute("GET", "/users", null).statusCode());
        }
        assertTrue(System.currentTimeMillis() - start >= 1000);
        server.stop();
    }

    @Test
    void aRefusedOAuth2TokenIsRenewedAndTheCallSentAgain() throws Exception {
        final TokenServer server = new TokenServer();
        final Map<String, Object> attributes = server.attributes();
        // Without expires_in this token never counts as expired, so it is sent first. The server
        // answers 401, and the mediator renews the token through the refresh token before
        // retrying.
        attributes.put("oauth_token_info", "{\"access_token\":\"revoked\",\"token_type\":\"Bearer\"}");
        final ThrottledExecutionMediator mediator = new ThrottledExecutionMediator(attributes);
        mediator.initialize(new URL(server.url()), null, null, null, new OAuth2Authentication(attributes, new HashMap<>(), null, null, null));
        assertEquals(200, mediator.execute("GET", "/orders", null).statusCode());
        server.stop();
    }
}
