/*
 * Turns the configured "apiToken" attribute into an OAuth token the first time authenticate runs
 * and keeps it in tokenInfo. It also stores the "type token" form under the "accesstoken"
 * attribute, which every call then returns. Equality and hashing combine the superclass's
 * comparison with the token's string form.
 */
package connector.sdk.webservices.auth.impl;

import connector.common.LoggingUtil;
import connector.common.Util;
import connector.common.logging.LogContext;
import connector.common.oauth2.common.TokenType;
import connector.common.oauth2.common.token.BaseOAuth2Token;
import connector.common.oauth2.common.token.OAuthToken;
import connector.sdk.webservices.auth.CustomAuthentication;
import connector.sdk.webservices.exception.WebServicesSdkAuthException;

import java.util.Map;

public class ApiTokenAuthentication extends CustomAuthentication<String> {

    private static final Class<ApiTokenAuthentication> CLASS = ApiTokenAuthentication.class;
    private static final String MISSING_MESSAGE = "Access token missing.";
    private static final LoggingUtil LOGGER = new LoggingUtil(CLASS);

    /**
     * Stays null until the first successful authenticate; once set, later changes to "apiToken"
     * are not parsed again.
     */
    private OAuthToken tokenInfo;

    /**
     * Constructor for {@code ApiTokenAuthentication}.
     *
     * @param applicationAttributes
     *            A reference to the configuration attributes set on the application or instance.
     * @param connectorStateToUpdate
     *            A reference to the connector split state. Modifying objects in this map will cause <u>permanent</u> changes to the connector
     *            split.
     */
    public ApiTokenAuthentication(final Map<String, Object> applicationAttributes, final Map<String, Object> connectorStateToUpdate) {
        super(applicationAttributes, connectorStateToUpdate);
    }

    @Override
    public String authenticate() throws WebServicesSdkAuthException {
        LoggingUtil.entering(CLASS, "authenticate", null);
        /* Ensure API token was supplied */
        if (Util.isEmpty((String) applicationAttributes.get("apiToken"))) {
            // Checked on every call, even when a token is already cached, so a blank or removed
            // apiToken fails here.
            throw new WebServicesSdkAuthException(MISSING_MESSAGE);
        }
        /* Check if token has already been extracted */
        if (null == tokenInfo) {
            LOGGER.debug("Attempting to deserialize API token info...");
            final String apiToken = (String) applicationAttributes.get("apiToken");
            final String[] tokenSplit = apiToken.split(" ");
            // A value of two space-separated words, such as "Bearer abc", gives type "Bearer" and
            // access token "abc". Any other word count keeps only the first word as the token,
            // typed as BEARER.
            tokenInfo = (2 == tokenSplit.length) ? new BaseOAuth2Token(tokenSplit[1], tokenSplit[0]) : new BaseOAuth2Token(tokenSplit[0], TokenType.BEARER.toString());
            LogContext.addSensitiveValue(tokenInfo.getAccessToken());
            applicationAttributes.put("accesstoken", tokenInfo.getTokenType() + " " + tokenInfo.getAccessToken());
        }
        // Read back from the attributes rather than built from tokenInfo, so whatever other code
        // has written under "accesstoken" since caching is what gets returned.
        final String apiToken = (String) applicationAttributes.get("accesstoken");
        LoggingUtil.exiting(CLASS, "authenticate", null, tokenInfo);
        return apiToken;
    }

    @Override
    public String toString() {
        return "ApiTokenAuthentication [tokenInfo=" + tokenInfo + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Hashes the token's string form so that objects equal under equals share a hash.
        result = prime * result + ((tokenInfo == null) ? 0 : tokenInfo.toString().hashCode());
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
        // Compares the token's string form, as hashCode does.
        final OAuthToken other = ((ApiTokenAuthentication) obj).tokenInfo;
        return (tokenInfo == null) ? null == other : null != other && tokenInfo.toString().equals(other.toString());
    }
}
