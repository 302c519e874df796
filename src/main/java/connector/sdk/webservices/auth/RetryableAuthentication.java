/*
 * Adds reauthenticate, which ExecutionMediator calls after a 401 before sending the call again,
 * and a forceRefresh flag fixed at construction.
 */
package connector.sdk.webservices.auth;

import java.util.Map;

/**
 * An authentication that can drop its credentials and authenticate anew.
 */
public abstract class RetryableAuthentication<T> extends CustomAuthentication<T> {

    private final boolean forceRefresh;

    protected RetryableAuthentication(final Map<String, Object> applicationAttributes, final Map<String, Object> connectorStateToUpdate,
            final boolean forceRefresh) {
        super(applicationAttributes, connectorStateToUpdate);
        this.forceRefresh = forceRefresh;
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    /**
     * The mediator ignores the result; the retried request reads accesstoken from the attributes
     * again.
     */
    public abstract T reauthenticate();
}
