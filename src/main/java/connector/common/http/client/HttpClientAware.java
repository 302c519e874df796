package connector.common.http.client;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Sends an HTTP request and returns the answer's body as text.
 */
public interface HttpClientAware {

    /**
     * A non-2xx status comes back as a response and is not thrown.
     */
    HttpResponse<String> execute(HttpRequest request) throws IOException, InterruptedException;
}
