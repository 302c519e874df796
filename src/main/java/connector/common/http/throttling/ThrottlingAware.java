package connector.common.http.throttling;

import java.net.http.HttpResponse;

/**
 * Paces HTTP calls, learning from their answers.
 */
public interface ThrottlingAware {

    /**
     * Called before each request and may sleep.
     */
    void throttle() throws InterruptedException;

    /**
     * Called with each answer to set later waits.
     */
    void update(HttpResponse<?> response);
}
