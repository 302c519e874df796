package connector.common.oauth2.common.token;

/**
 * An access token and its type, which together make an Authorization value.
 */
public interface OAuthToken {

    String getAccessToken();

    /**
     * Such as Bearer. The Authorization value is this type, a space, then the access token.
     */
    String getTokenType();
}
