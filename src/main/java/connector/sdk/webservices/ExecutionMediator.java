/*
 * Holds the connection settings set by initialize and sends each call through httpClientWrapper.
 * buildRequest rebuilds every request: it runs the authentication provider first, then reads the
 * Authorization value the provider left in applicationAttributes under accesstoken. Without a
 * provider, it uses Basic credentials from the username. execute retries once after a 401 when the
 * provider can reauthenticate. initialize must succeed before execute, which otherwise has no URL
 * or client.
 */
package connector.sdk.webservices;

import static java.nio.charset.StandardCharsets.UTF_8;

import connector.common.Util;
import connector.common.http.client.HttpClientAware;
import connector.sdk.webservices.auth.AuthenticationProvider;
import connector.sdk.webservices.auth.RetryableAuthentication;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

/**
 * Sends a connector's calls to the web service.
 */
public class ExecutionMediator {

    /**
     * Shared with the authentication provider, which leaves accesstoken here for buildRequest to
     * read.
     */
    protected final Map<String, Object> applicationAttributes;
    protected final Partition partition;
    /**
     * Protected so subclasses can wrap or replace it after initializeHttpClient; execute sends
     * through whatever is stored here.
     */
    protected HttpClientAware httpClientWrapper;

    private URL url;
    private String username;
    private String password;
    private Map<String, Object> options;
    private AuthenticationProvider<?> authProvider;

    public ExecutionMediator(final Map<String, Object> applicationAttributes) {
        this(applicationAttributes, null);
    }

    public ExecutionMediator(final Map<String, Object> applicationAttributes, final Partition partition) {
        this.applicationAttributes = applicationAttributes;
        this.partition = partition;
    }

    public boolean initialize(final URL url, final String username, final String password, final Map<String, Object> options,
            final AuthenticationProvider<?> authProvider) {
        return initializeHttpClient(url, username, password, options, authProvider);
    }

    /**
     * Keeps the settings and builds the HTTP client; without a URL changes nothing.
     */
    protected boolean initializeHttpClient(final URL url, final String username, final String password, final Map<String, Object> options,
            final AuthenticationProvider<?> authProvider) {
        // Returns false and keeps any earlier settings and client, as the mediator test checks for
        // a null URL.
        if (null == url) {
            return false;
        }
        this.url = url;
        this.username = username;
        this.password = password;
        this.options = options;
        this.authProvider = authProvider;
        final HttpClient httpClient = HttpClient.newHttpClient();
        // Adapts the JDK client to HttpClientAware and reads every response body as a string.
        httpClientWrapper = request -> httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        return true;
    }

    /**
     * Sends a call, and once more after a 401 that renews a retryable authentication.
     */
    public HttpResponse<String> execute(final String method, final String path, final String body) throws IOException, InterruptedException {
        final HttpResponse<String> response = httpClientWrapper.execute(buildRequest(method, path, body));
        // Only a RetryableAuthentication gets a second try, and only once; the retry's answer is
        // returned even if it is a 401 again. Rebuilding the request picks up the accesstoken that
        // reauthenticate renewed.
        if (401 == response.statusCode() && authProvider instanceof RetryableAuthentication) {
            ((RetryableAuthentication<?>) authProvider).reauthenticate();
            return httpClientWrapper.execute(buildRequest(method, path, body));
        }
        return response;
    }

    private HttpRequest buildRequest(final String method, final String path, final String body) {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url + path)).method(method,
                null == body ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (null != body) {
            request.header("Content-Type", "application/json");
        }
        if (null != authProvider) {
            // authenticate runs for every request and its return value is ignored; only the
            // accesstoken attribute it leaves is used.
            authProvider.authenticate();
            request.header("Authorization", (String) applicationAttributes.get("accesstoken"));
        } else if (!Util.isEmpty(username)) {
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(UTF_8)));
        }
        if (null != options && null != options.get("timeout")) {
            // timeout is read as whole seconds from its text, so "30" gives 30 s; non-numeric text
            // throws NumberFormatException.
            request.timeout(Duration.ofSeconds(Long.parseLong(String.valueOf(options.get("timeout")))));
        }
        return request.build();
    }
}
