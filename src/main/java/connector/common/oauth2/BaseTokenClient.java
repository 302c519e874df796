/*
 * Builds and posts the form request for an OAuth2 token, leaving the grant fields to subclasses
 * through addGrantParameters and the parsing of the answer to parseToken. generateToken assembles
 * the body in a fixed order: grant fields, then client fields, then removal of excluded names,
 * then extra parameters. It then adds the headers, sends the request with a fresh HttpClient and
 * stores the parsed token, which needsRefresh later checks. Every setting is read from the
 * attributes map at call time, so changes there affect the next request.
 */
package connector.common.oauth2;

import static java.nio.charset.StandardCharsets.UTF_8;

import connector.common.JsonUtil;
import connector.common.Util;
import connector.common.oauth2.common.token.BaseOAuth2Token;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Requests tokens from the token endpoint at attribute {@code token_url} and keeps the current one.
 */
public abstract class BaseTokenClient {

    /**
     * Read on every generateToken call and by subclasses; this class never writes to it.
     */
    protected final Map<String, Object> attributes;
    private BaseOAuth2Token token;

    protected BaseTokenClient(final Map<String, Object> attributes) {
        this.attributes = attributes;
    }

    public void setToken(final BaseOAuth2Token token) {
        this.token = token;
    }

    /**
     * True before any token is set or generated; a token without expires_in never counts as
     * expired.
     */
    public boolean needsRefresh() {
        return null == token || token.isExpired();
    }

    protected abstract void addGrantParameters(Map<String, String> body);

    protected BaseOAuth2Token parseToken(final String body) {
        return JsonUtil.parseJson(body, BaseOAuth2Token.class);
    }

    /**
     * The value is cast to String, so a non-String attribute throws ClassCastException; a missing
     * or empty one adds nothing.
     */
    protected void addAttribute(final Map<String, String> body, final String name) {
        final String value = (String) attributes.get(name);
        if (!Util.isEmpty(value)) {
            body.put(name, value);
        }
    }

    public BaseOAuth2Token generateToken() throws IOException, InterruptedException {
        final Map<String, String> body = new LinkedHashMap<>();
        addGrantParameters(body);
        for (final String name : new String[] {"client_id", "client_secret", "scope"}) {
            addAttribute(body, name);
        }
        // A comma-separated list of body names to drop, such as "client_secret,scope"; names are
        // not trimmed, so "a, b" leaves " b" unmatched.
        final String excluded = (String) attributes.get("oauth_body_attrs_to_exclude");
        if (!Util.isEmpty(excluded)) {
            body.keySet().removeAll(Arrays.asList(excluded.split(",")));
        }
        // These are added after the exclusion, so they are never dropped, and they replace any
        // field of the same name.
        final Map<?, ?> parameters = (Map<?, ?>) attributes.get("oauth_request_parameters");
        if (!Util.isEmpty(parameters)) {
            parameters.forEach((name, value) -> body.put(String.valueOf(name), String.valueOf(value)));
        }
        // URLEncoder encodes spaces as +, so scope "read write" is sent as scope=read+write.
        final String form = body.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), UTF_8) + "=" + URLEncoder.encode(e.getValue(), UTF_8))
                .collect(Collectors.joining("&"));
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create((String) attributes.get("token_url")))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        // The Basic header is skipped only when the attribute is exactly "Authorization";
        // otherwise the client credentials go in the header as well as in the body.
        if (!"Authorization".equals(attributes.get("oauth_headers_to_exclude"))) {
            final String client = attributes.get("client_id") + ":" + attributes.get("client_secret");
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(client.getBytes(UTF_8)));
        }
        final Map<?, ?> headers = (Map<?, ?>) attributes.get("oauth_headers");
        if (!Util.isEmpty(headers)) {
            // setHeader replaces earlier values, so these headers can override Content-Type or the
            // Basic Authorization.
            headers.forEach((name, value) -> request.setHeader(String.valueOf(name), String.valueOf(value)));
        }
        final HttpResponse<String> response = HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
        // Any status other than 200 throws, with the endpoint's body in the message.
        if (200 != response.statusCode()) {
            throw new IOException("Token endpoint answered " + response.statusCode() + ": " + response.body());
        }
        token = parseToken(response.body());
        // The issue time is this client's clock after the answer arrives, and isExpired counts
        // expires_in from it.
        token.setIssuedAt(System.currentTimeMillis());
        return token;
    }
}
