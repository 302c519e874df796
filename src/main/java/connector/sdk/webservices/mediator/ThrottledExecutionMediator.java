package connector.sdk.webservices.mediator;

import connector.common.http.client.HttpClientAware;
import connector.common.http.client.impl.ThrottledHttpClient;
import connector.common.http.throttling.ThrottlingAware;
import connector.common.http.throttling.impl.ResponseHeaderBasedThrottler;
import connector.sdk.webservices.ExecutionMediator;
import connector.sdk.webservices.Partition;
import connector.sdk.webservices.auth.AuthenticationProvider;

import java.net.URL;
import java.util.Map;

/**
 * Execution mediator whose HTTP client is wrapped with throttling after the base client is built.
 */
public class ThrottledExecutionMediator extends ExecutionMediator {

    private ThrottlingAware throttler;

    /**
     * @inheritDoc
     */
    public ThrottledExecutionMediator(final Map<String, Object> applicationAttributes) {
        super(applicationAttributes);
    }

    /**
     * @inheritDoc
     */
    public ThrottledExecutionMediator(final Map<String, Object> applicationAttributes, Partition partition) {
        super(applicationAttributes, partition);
    }

    /**
     * Method to set a {@code ThrottlingAware} object to allow for throttling at the REST API call level.
     *
     * @param throttler
     *            Any {@code ThrottlingAware} object that can provide throttling of calls at the HTTP API level.
     */
    public void setThrottler(ThrottlingAware throttler) {
        // Takes effect only if set before initializeHttpClient runs; later changes do not rewrap
        // the client.
        this.throttler = throttler;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected boolean initializeHttpClient(final URL url, final String username, final String password, final Map<String, Object> options,
            final AuthenticationProvider<?> authProvider) {
        boolean initialized = super.initializeHttpClient(url, username, password, options, authProvider);
        // Wrapping happens only on success, so a failed initialization leaves httpClientWrapper
        // untouched.
        if (initialized) {
            // Wrap the existing HttpClient with throttling, falling back to the default response-header-based throttler
            httpClientWrapper = new ThrottledHttpClient.Builder().httpClient(httpClientWrapper).throttler(null != throttler ? throttler :
                    ResponseHeaderBasedThrottler.createDefault()).build();
        }
        return initialized;
    }

}
