/*
 * Supplies grant_type refresh_token and, when set, the refresh_token attribute;
 * BaseTokenClient.generateToken adds the rest and sends the request.
 */
package connector.common.oauth2;

import connector.common.oauth2.common.GrantType;

import java.util.Map;

/**
 * Exchanges attribute {@code refresh_token} for a token.
 */
public class RefreshTokenClient extends BaseTokenClient {

    public RefreshTokenClient(final Map<String, Object> attributes) {
        super(attributes);
    }

    @Override
    protected void addGrantParameters(final Map<String, String> body) {
        body.put("grant_type", GrantType.REFRESH_TOKEN.getValue());
        addAttribute(body, "refresh_token");
    }
}
