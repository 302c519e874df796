package connector.sdk.webservices.auth;

import connector.sdk.webservices.exception.WebServicesSdkAuthException;

/**
 * Authenticates a connector, leaving the Authorization value in attribute {@code accesstoken}.
 */
public interface AuthenticationProvider<T> {

    /**
     * ExecutionMediator calls this before every request.
     */
    T authenticate() throws WebServicesSdkAuthException;
}
