package connector.common.oauth2.common;

/**
 * OAuth2 grant types, each with the grant_type value sent to the token endpoint.
 */
public enum GrantType {
    REFRESH_TOKEN("refresh_token"),
    /**
     * The name is what attribute grant_type holds; the value goes on the wire.
     */
    SAML_BEARER_ASSERTION("urn:ietf:params:oauth:grant-type:saml2-bearer");

    private final String value;

    GrantType(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
