/*
 * Answers /token on a free loopback port. It grants a token for client:secret with either a
 * refresh token, each accepted once, or a SAML bearer assertion. Any other path needs an issued
 * access token or API_TOKEN and allows LIMIT calls per one-second window, sending X-RateLimit
 * headers and answering 429 beyond the limit.
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the OAuth2 authorization server (POST /token) and the rate-limited web service (any other path).
 */
public final class TokenServer {

    public static final String API_TOKEN = "api-token";
    /** Authorized calls a second. */
    public static final int LIMIT = 3;

    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final HttpServer server;
    private long windowEnd;
    private int calls;

    public TokenServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** A client's configuration attributes, with a refresh token newly issued to it. */
    public synchronized Map<String, Object> attributes() {
        return new HashMap<>(Map.of("token_url", url() + "/token", "client_id", "client", "client_secret", "secret",
                "refresh_token", issue(refreshTokens)));
    }

    public void stop() {
        server.stop(0);
    }

    private static String issue(final Set<String> tokens) {
        final String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private synchronized void handle(final HttpExchange exchange) throws IOException {
        final String path = exchange.getRequestURI().getPath();
        final String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        final String credential = authorization.substring(authorization.indexOf(' ') + 1);
        if ("/token".equals(path)) {
            final Map<String, String> form = new HashMap<>();
            for (final String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                form.put(pair.split("=")[0], URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), UTF_8));
            }
            final String client = authorization.startsWith("Basic ") ? new String(Base64.getDecoder().decode(credential), UTF_8)
                    : form.get("client_id") + ":" + form.get("client_secret");
            final String grantType = form.get("grant_type");
            final boolean refresh = "refresh_token".equals(grantType);
            if (!"client:secret".equals(client)) {
                respond(exchange, 401, "{\"error\":\"invalid_client\"}");
            } else if (refresh ? !refreshTokens.remove(form.get("refresh_token"))
                    : !"urn:ietf:params:oauth:grant-type:saml2-bearer".equals(grantType) || form.getOrDefault("assertion", "").isEmpty()) {
                respond(exchange, 400, "{\"error\":\"invalid_grant\"}");
            } else {
                respond(exchange, 200, "{\"access_token\":\"" + issue(accessTokens) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600"
                        + (refresh ? ",\"refresh_token\":\"" + issue(refreshTokens) + "\"}" : "}"));
            }
        } else if (accessTokens.contains(credential) || API_TOKEN.equals(credential)) {
            final long now = System.currentTimeMillis();
            if (now >= windowEnd) {
                windowEnd = now + 1000;
                calls = 0;
            }
            final int remaining = LIMIT - ++calls;
            exchange.getResponseHeaders().add("X-RateLimit-Remaining", String.valueOf(Math.max(remaining, 0)));
            exchange.getResponseHeaders().add("X-RateLimit-Reset", String.valueOf((windowEnd - now + 999) / 1000));
            respond(exchange, remaining < 0 ? 429 : 200, path);
        } else {
            respond(exchange, 401, "unauthorized");
        }
    }

    private static void respond(final HttpExchange exchange, final int status, final String body) throws IOException {
        final byte[] bytes = body.getBytes(UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
