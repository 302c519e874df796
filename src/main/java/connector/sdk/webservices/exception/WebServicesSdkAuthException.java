package connector.sdk.webservices.exception;

/**
 * Thrown when a connector cannot be authenticated to the web service.
 */
public class WebServicesSdkAuthException extends RuntimeException {

    /**
     * Unchecked, so it passes through authenticate and execute without being declared.
     */
    public WebServicesSdkAuthException(final String message) {
        super(message);
    }

    public WebServicesSdkAuthException(final Throwable cause) {
        super(cause);
    }

    public WebServicesSdkAuthException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
