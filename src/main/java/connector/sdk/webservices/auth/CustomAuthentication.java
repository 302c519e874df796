/*
 * Base for providers that work on two maps: the configuration attributes, where the Authorization
 * value is left, and the state map, where updates for the connector are written.
 */
package connector.sdk.webservices.auth;

import java.util.Map;
import java.util.Objects;

/**
 * An authentication over the configuration attributes and the connector split state.
 */
public abstract class CustomAuthentication<T> implements AuthenticationProvider<T> {

    protected final Map<String, Object> applicationAttributes;
    protected final Map<String, Object> connectorStateToUpdate;

    protected CustomAuthentication(final Map<String, Object> applicationAttributes, final Map<String, Object> connectorStateToUpdate) {
        this.applicationAttributes = applicationAttributes;
        this.connectorStateToUpdate = connectorStateToUpdate;
    }

    /**
     * Equality and hash follow the two maps' contents, so a provider equals another of the same
     * class over equal maps. Changing a map afterwards changes the hash, which would lose a
     * provider kept as a key in a hash-based collection.
     */
    @Override
    public int hashCode() {
        return Objects.hash(applicationAttributes, connectorStateToUpdate);
    }

    @Override
    public boolean equals(final Object obj) {
        return this == obj || null != obj && getClass() == obj.getClass()
                && Objects.equals(applicationAttributes, ((CustomAuthentication<?>) obj).applicationAttributes)
                && Objects.equals(connectorStateToUpdate, ((CustomAuthentication<?>) obj).connectorStateToUpdate);
    }
}
