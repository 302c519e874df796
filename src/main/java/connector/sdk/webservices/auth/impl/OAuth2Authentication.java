package connector.sdk.webservices.auth.impl;

import connector.common.JsonUtil;
import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.oauth2.BaseTokenClient;
import connector.common.oauth2.TokenGeneratorFactory;
import connector.common.oauth2.common.GrantType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;
import connector.common.oauth2.common.token.SamlAssertionOAuth2Token;
import connector.sdk.webservices.auth.RetryableAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.util.Map;
import java.util.Set;

/**
 * Obtains, caches and persists OAuth2 tokens, keeping the serialized token in the attributes and
 * the connector split state.
 */
public class OAuth2Authentication extends RetryableAuthentication<OAuthToken> {
    private static final Class<OAuth2Authentication> CLASS = OAuth2Authentication.class;
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    protected Set<String> bodyAttributesToExclude;
    protected Map<String, Object> customRequestParameters;
    protected Map<String, String> customRequestHeaders;
    protected boolean exculdeAuthzHeader;

    public OAuth2Authentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate,
            Set<String> bodyAttributesToExclude, Map<String, Object> customRequestParameters, Map<String, String> customRequestHeaders) {
        this(applicationAttributes, connectorStateToUpdate, bodyAttributesToExclude, customRequestParameters, customRequestHeaders, false, false);
    }

    /**
     * Constructor for {@code OAuth2Authentication}.
     *
     * @param applicationAttributes
     *            A reference to the configuration attributes set on the application or instance.
     * @param connectorStateToUpdate
     *            A reference to the connector split state. Modifying objects in this map will cause <u>permanent</u> changes to the connector
     *            split.
     * @param bodyAttributesToExclude
     *            A set of body attribute names to exclude from the token request. Used to handle special cases for OAuth grant flows.
     * @param customRequestHeaders
     *            A map of custom request header names and their values. Used to handle special cases for OAuth grant flows.
     * @param customRequestParameters
     *            A map of custom request parameters and their values. Used to handle special cases for OAuth grant flows.
     * @param excludeAuthzHeader
     *            {@code true} to exclude the Authorization header; {@code false} to include the Authorization header.
     */

    public OAuth2Authentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate,
            Set<String> bodyAttributesToExclude, Map<String, Object> customRequestParameters, Map<String, String> customRequestHeaders,
            boolean excludeAuthzHeader) {
        this(applicationAttributes, connectorStateToUpdate, bodyAttributesToExclude, customRequestParameters, customRequestHeaders, excludeAuthzHeader, false);
    }

    /**
     * Constructor for {@code OAuth2Authentication}.
     *
     * @param applicationAttributes
     *            A reference to the configuration attributes set on the application or instance.
     * @param connectorStateToUpdate
     *            A reference to the connector split state. Modifying objects in this map will cause <u>permanent</u> changes to the connector
     *            split.
     * @param bodyAttributesToExclude
     *            A set of body attribute names to exclude from the token request. Used to handle special cases for OAuth grant flows.
     * @param customRequestHeaders
     *            A map of custom request header names and their values. Used to handle special cases for OAuth grant flows.
     * @param customRequestParameters
     *            A map of custom request parameters and their values. Used to handle special cases for OAuth grant flows.
     * @param excludeAuthzHeader
     *            {@code true} to exclude the Authorization header; {@code false} to include the Authorization header.
     * @param forceRefresh
     *            {@code true} to force refresh the access token; {@code false} to refresh as needed.
     */
    public OAuth2Authentication(Map<String, Object> applicationAttributes, Map<String, Object> connectorStateToUpdate,
            Set<String> bodyAttributesToExclude, Map<String, Object> customRequestParameters, Map<String, String> customRequestHeaders,
            boolean excludeAuthzHeader, boolean forceRefresh) {
        // Super constructor stores the references and sets forceRefresh
        super(applicationAttributes, connectorStateToUpdate, forceRefresh);

        // Member variable initialization
        this.bodyAttributesToExclude = bodyAttributesToExclude;
        this.customRequestParameters = customRequestParameters;
        this.customRequestHeaders = customRequestHeaders;
        // Field name is spelled exculdeAuthzHeader; equals and hashCode read it under that name.
        exculdeAuthzHeader = excludeAuthzHeader;

        // Store custom body attributes in configuration attributes
        if (!Util.isEmpty(bodyAttributesToExclude)) {
            final StringBuilder sb = new StringBuilder();
            // Joins names with commas, e.g. {"scope","state"} becomes "scope,state"; order follows
            // the set's iteration order.
            bodyAttributesToExclude.stream().forEach(x -> {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(x);
            });
            applicationAttributes.put("oauth_body_attrs_to_exclude", sb.toString());
        }

        // Store custom request parameters in configuration attributes
        if (!Util.isEmpty(customRequestParameters)) {
            applicationAttributes.put("oauth_request_parameters", customRequestParameters);
        }

        // Store custom headers in configuration attributes
        if (!Util.isEmpty(customRequestHeaders)) {
            applicationAttributes.put("oauth_headers", customRequestHeaders);
        }

        // Store header exclusions in configuration attributes
        if (excludeAuthzHeader) {
            // Only the Authorization header can be excluded through this flag.
            applicationAttributes.put("oauth_headers_to_exclude", "Authorization");
        }
    }

    @Override
    public OAuthToken authenticate() throws WebServicesSdkAuthException {
        LoggingUtil.entering(CLASS, "authenticate", null);
        final BaseTokenClient tokenGenerator;
        final GrantType grantType;
        try {
            tokenGenerator = TokenGeneratorFactory.getTokenGenerator(applicationAttributes);
            // Default the grant type to refresh_token if none is configured
            final String oauth2GrantType = (String) applicationAttributes.get("grant_type");
            // valueOf needs the exact enum constant name; any other text throws and is rethrown
            // below as an auth exception.
            grantType = !Util.isEmpty(oauth2GrantType) ? GrantType.valueOf(oauth2GrantType) : GrantType.REFRESH_TOKEN;
        } catch (Exception e) {
            throw new WebServicesSdkAuthException(e);
        }

        if (null == tokenGenerator) {
            LOGGER.debug("Token generator not available. Aborting...");
            throw new WebServicesSdkAuthException("No supporting OAuth2 mechanism found for authentication.");
        }
        BaseOAuth2Token tokenInfo = null;
        // Load any previously stored token info into the generator
        final String existingTokenInfo = (String) applicationAttributes.get("oauth_token_info");
        if (!Util.isEmpty(existingTokenInfo)) {
            LOGGER.debug("Attempting to deserialize access token info...");
            // SAML bearer grants need the SAML token subtype so its extra fields survive
            // deserialization.
            tokenInfo = JsonUtil.parseJson(existingTokenInfo, GrantType.SAML_BEARER_ASSERTION.equals(grantType) ? SamlAssertionOAuth2Token.class : BaseOAuth2Token.class);

            // Seeding the generator lets needsRefresh judge the stored token instead of always
            // requesting a new one.
            tokenGenerator.setToken(tokenInfo);
        }
        // Generate a new token if necessary
        if (tokenGenerator.needsRefresh() || isForceRefresh()) {
            try {
                LOGGER.debug("Access token info missing or expired. Generating access token...");
                tokenInfo = tokenGenerator.generateToken();
            } catch (Exception oauthEx) {
                LOGGER.error(() -> "Exception occurred while generating access token.", oauthEx);
                throw new WebServicesSdkAuthException("Exception occurred while generating access token: " + oauthEx.getMessage(), oauthEx);
            }
        }
        if (null != tokenInfo) {
            applicationAttributes.put("oauth_token_info", JsonUtil.toJson(tokenInfo));
            // An empty token type defaults to "Bearer", giving e.g. "Bearer abc".
            applicationAttributes.put("accesstoken", Util.isEmpty(tokenInfo.getTokenType()) ? "Bearer " + tokenInfo.getAccessToken() : tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken());
            LogContext.addSensitiveValue(tokenInfo.getAccessToken());
            final String newOauthTokenInfo = JsonUtil.toJson(tokenInfo);
            // Split state is written only when the serialized token changed, avoiding permanent
            // writes for a reused token.
            if (!newOauthTokenInfo.equals(existingTokenInfo)) {
                LogContext.addSensitiveValue(newOauthTokenInfo);
                connectorStateToUpdate.put("oauth_token_info", newOauthTokenInfo);
                final String refreshToken = tokenInfo.getRefreshToken();
                // A refresh token is saved only when present, so a response without one keeps the
                // earlier refresh token.
                if (!Util.isEmpty(refreshToken)) {
                    LogContext.addSensitiveValue(refreshToken);
                    applicationAttributes.put("refresh_token", refreshToken);
                    connectorStateToUpdate.put("refresh_token", refreshToken);
                }
            }
        }
        // Log the access token information
        final OAuthToken tokenValueForLogging = tokenInfo;
        // The supplier defers building the message until debug logging is enabled; the copy is
        // needed because tokenInfo is reassigned.
        LOGGER.debug("Access token information generated: {0}", () -> tokenValueForLogging);
        LoggingUtil.exiting(CLASS, "authenticate", null, null);
        // Return the token
        return tokenInfo;
    }

    @Override
    public OAuthToken reauthenticate() {
        /* If any existing OAuth info exists, clear it */
        applicationAttributes.remove("oauth_token_info");
        applicationAttributes.remove("accesstoken");

        /* Re-authenticate */
        return authenticate();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((customRequestHeaders == null) ? 0 : customRequestHeaders.hashCode());
        result = prime * result + ((customRequestParameters == null) ? 0 : customRequestParameters.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false.
        result = prime * result + (exculdeAuthzHeader ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final OAuth2Authentication other = (OAuth2Authentication) obj;
        if (customRequestHeaders == null) {
            if (other.customRequestHeaders != null) {
                return false;
            }
        } else if (!customRequestHeaders.equals(other.customRequestHeaders)) {
            return false;
        }
        if (customRequestParameters == null) {
            if (other.customRequestParameters != null) {
                return false;
            }
        } else if (!customRequestParameters.equals(other.customRequestParameters)) {
            return false;
        }
        if (exculdeAuthzHeader != other.exculdeAuthzHeader) {
            return false;
        }
        return true;
    }
}
