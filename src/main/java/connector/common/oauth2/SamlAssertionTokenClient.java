/*
 * Supplies the SAML 2.0 bearer grant type and the assertion attribute, and parses the answer into
 * a SamlAssertionOAuth2Token.
 */
package connector.common.oauth2;

import connector.common.JsonUtil;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.SamlAssertionOAuth2Token;

import java.util.Map;

/**
 * Exchanges the SAML 2.0 bearer assertion in attribute {@code assertion} for a token that keeps it.
 */
public class SamlAssertionTokenClient extends BaseTokenClient {

    public SamlAssertionTokenClient(final Map<String, Object> attributes) {
        super(attributes);
    }

    @Override
    protected void addGrantParameters(final Map<String, String> body) {
        body.put("grant_type", GrantType.SAML_BEARER_ASSERTION.getValue());
        addAttribute(body, "assertion");
    }

    @Override
    protected BaseOAuth2Token parseToken(final String body) {
        final SamlAssertionOAuth2Token token = JsonUtil.parseJson(body, SamlAssertionOAuth2Token.class);
        // The answer is parsed without the assertion, so it is copied from the attributes; once
        // serialized, the token's JSON carries it, as the SAML test checks.
        token.setAssertion((String) attributes.get("assertion"));
        return token;
    }
}
