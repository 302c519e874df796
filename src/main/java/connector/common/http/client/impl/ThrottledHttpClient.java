/*
 * Wraps another HttpClientAware so that every request first waits on the throttler, is then sent
 * by the wrapped client, and has its response passed back to the throttler. Instances come only
 * from Builder, and both the client and the throttler must be set there, since execute calls both.
 */
package connector.common.http.client.impl;

import connector.common.http.client.HttpClientAware;
import connector.common.http.throttling.ThrottlingAware;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Sends each request through a wrapped client when its throttler allows.
 */
public class ThrottledHttpClient implements HttpClientAware {

    private final HttpClientAware httpClient;
    private final ThrottlingAware throttler;

    private ThrottledHttpClient(final HttpClientAware httpClient, final ThrottlingAware throttler) {
        this.httpClient = httpClient;
        this.throttler = throttler;
    }

    @Override
    public HttpResponse<String> execute(final HttpRequest request) throws IOException, InterruptedException {
        // Waiting before the send lets a limit learned from an earlier response delay this call.
        throttler.throttle();
        final HttpResponse<String> response = httpClient.execute(request);
        // Every status reaches update, including 429; an exception from the send skips it.
        throttler.update(response);
        return response;
    }

    public static class Builder {

        private HttpClientAware httpClient;
        private ThrottlingAware throttler;

        public Builder httpClient(final HttpClientAware httpClient) {
            this.httpClient = httpClient;
            return this;
        }

        public Builder throttler(final ThrottlingAware throttler) {
            this.throttler = throttler;
            return this;
        }

        public ThrottledHttpClient build() {
            return new ThrottledHttpClient(httpClient, throttler);
        }
    }
}
