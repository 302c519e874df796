package connector.common.oauth2.common.token;

/**
 * A token granted for a SAML 2.0 bearer assertion, which it keeps.
 */
public class SamlAssertionOAuth2Token extends BaseOAuth2Token {

    /**
     * Not part of the endpoint's answer. It is set after parsing and stored as key assertion.
     */
    private String assertion;

    public SamlAssertionOAuth2Token(final String accessToken, final String tokenType) {
        super(accessToken, tokenType);
    }

    public void setAssertion(final String assertion) {
        this.assertion = assertion;
    }
}
