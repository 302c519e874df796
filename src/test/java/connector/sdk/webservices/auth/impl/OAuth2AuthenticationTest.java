/*
 * Runs OAuth2Authentication against one TokenServer shared by all tests, each test taking fresh
 * attributes with its own single-use refresh token. It checks that a token is stored in the
 * attributes and state and reused until it expires or a renewal is forced. It also checks that a
 * SAML token keeps its assertion in the stored JSON, that exclusions and extra parameters reach
 * the token request, that refusals become WebServicesSdkAuthException, and that debug logs mask
 * the access token.
 */
package connector.sdk.webservices.auth.impl;

import static org.junit.jupiter.api.Assertions.*;

import connector.sdk.webservices.exception.WebServicesSdkAuthException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import stubs.TokenServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

class OAuth2AuthenticationTest {

    private static TokenServer server;

    @BeforeAll
    static void start() throws IOException {
        server = new TokenServer();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    void refreshGrantStoresTheTokenAndReusesItUntilExpiredForcedOrReauthenticated() {
        final Map<String, Object> attributes = server.attributes();
        final Map<String, Object> state = new HashMap<>();
        final OAuth2Authentication authentication = new OAuth2Authentication(attributes, state, null, null, null);
        final String accessToken = authentication.authenticate().getAccessToken();
        assertEquals("Bearer " + accessToken, attributes.get("accesstoken"));
        // The token is kept as JSON under oauth_token_info in both maps. The refresh token is
        // mirrored too, because the server removes each refresh token it accepts and issues a new
        // one.
        assertEquals(attributes.get("oauth_token_info"), state.get("oauth_token_info"));
        assertEquals(attributes.get("refresh_token"), state.get("refresh_token"));
        // With state cleared, a second authenticate leaves it empty, which shows the stored token
        // was reused and nothing was stored again.
        state.clear();
        assertEquals(accessToken, authentication.authenticate().getAccessToken());
        assertTrue(state.isEmpty());
        final String renewed = authentication.reauthenticate().getAccessToken();
        assertNotEquals(accessToken, renewed);
        // A provider over the same maps with the last flag true gets a new token even though a
        // valid one is stored.
        assertNotEquals(renewed, new OAuth2Authentication(attributes, state, null, null, null, false, true).authenticate().getAccessToken());
        // Issued at epoch ms 1 with 60 s to live, this token expired at ms 60,001, so authenticate
        // must fetch another.
        attributes.put("oauth_token_info", "{\"access_token\":\"old\",\"expires_in\":60,\"issued_at\":1}");
        assertNotEquals("old", authentication.authenticate().getAccessToken());
    }

    @Test
    void samlTokenKeepsItsAssertionAcrossTheStoredRoundTrip() {
        final Map<String, Object> attributes = server.attributes();
        attributes.put("grant_type", "SAML_BEARER_ASSERTION");
        attributes.put("assertion", "PHNhbWw-PC9zYW1sPg");
        final Map<String, Object> state = new HashMap<>();
        final OAuth2Authentication authentication = new OAuth2Authentication(attributes, state, null, null, null);
        authentication.authenticate();
        assertTrue(((String) state.get("oauth_token_info")).contains("\"assertion\":\"PHNhbWw-PC9zYW1sPg\""));
        state.clear();
        authentication.authenticate();
        assertTrue(state.isEmpty());
    }

    @Test
    void optionsShapeTheTokenRequestAndRefusalsBecomeAuthExceptions() {
        final Set<String> noSecret = Set.of("client_secret");
        // The server checks Basic credentials first and form fields otherwise. invalid_client
        // therefore means neither a Basic header nor client_secret reached it, and the refusal's
        // body appears in the message.
        assertTrue(assertThrows(WebServicesSdkAuthException.class,
                () -> new OAuth2Authentication(server.attributes(), new HashMap<>(), noSecret, null, null, true).authenticate())
                .getMessage().contains("invalid_client"));
        // client_secret given back as a request parameter is added after exclusions, so the same
        // setup succeeds.
        new OAuth2Authentication(server.attributes(), new HashMap<>(), noSecret, Map.of("client_secret", "secret"), null, true).authenticate();
        // Grant types are matched against the enum names, so lowercase refresh_token is unknown;
        // no token_url or state is given either.
        assertThrows(WebServicesSdkAuthException.class, () -> new OAuth2Authentication(new HashMap<>(Map.of("grant_type", "refresh_token")), null, null, null, null).authenticate());
    }

    @Test
    void debugLogsMaskTheAccessToken() {
        final Logger logger = Logger.getLogger(OAuth2Authentication.class.getName());
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final StreamHandler handler = new StreamHandler(out, new SimpleFormatter());
        handler.setLevel(Level.FINE);
        logger.setLevel(Level.FINE);
        logger.addHandler(handler);
        final String accessToken = new OAuth2Authentication(server.attributes(), new HashMap<>(), null, null, null).authenticate().getAccessToken();
        // Closing flushes the StreamHandler's buffer before the output is read.
        handler.close();
        logger.removeHandler(handler);
        // Passes only if the token's text was logged and masked, so the access token must have
        // been added to LogContext.
        assertTrue(out.toString().contains("accessToken=****") && !out.toString().contains(accessToken));
    }
}
