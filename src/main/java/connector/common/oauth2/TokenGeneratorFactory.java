package connector.common.oauth2;

import connector.common.Util;
import connector.common.oauth2.common.GrantType;

import java.util.Map;

/**
 * Chooses the token client for attribute {@code grant_type}.
 */
public final class TokenGeneratorFactory {

    /**
     * @return {@code null} for an unknown grant type.
     */
    public static BaseTokenClient getTokenGenerator(final Map<String, Object> attributes) {
        final String grantType = (String) attributes.get("grant_type");
        // Matched against enum names such as REFRESH_TOKEN, not wire values, and case matters. A
        // missing or empty value means refresh.
        if (Util.isEmpty(grantType) || GrantType.REFRESH_TOKEN.name().equals(grantType)) {
            return new RefreshTokenClient(attributes);
        }
        if (GrantType.SAML_BEARER_ASSERTION.name().equals(grantType)) {
            return new SamlAssertionTokenClient(attributes);
        }
        return null;
    }
}
