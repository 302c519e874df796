/*
 * Holds a token endpoint's answer plus the local issue time, from which isExpired derives
 * validity. Gson fills the fields through JsonUtil from snake_case names such as access_token and
 * expires_in.
 */
package connector.common.oauth2.common.token;

/**
 * A token endpoint's answer and the time it was issued.
 */
public class BaseOAuth2Token implements OAuthToken {

    private String accessToken;
    private String tokenType;
    private String refreshToken;
    /** Seconds; 0 when not given. */
    private long expiresIn;
    /** Epoch ms. */
    private long issuedAt;

    public BaseOAuth2Token(final String accessToken, final String tokenType) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public String getTokenType() {
        return tokenType;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setIssuedAt(final long issuedAt) {
        this.issuedAt = issuedAt;
    }

    public boolean isExpired() {
        // A token with expires_in 3600 issued at T is expired from T + 3,600,000 ms; expires_in 0
        // never expires.
        return expiresIn > 0 && System.currentTimeMillis() >= issuedAt + expiresIn * 1000;
    }

    @Override
    public String toString() {
        // The text includes the raw access and refresh tokens, so a log hides them only where
        // those values were added to LogContext.
        return getClass().getSimpleName() + " [accessToken=" + accessToken + ", tokenType=" + tokenType + ", refreshToken=" + refreshToken
                + ", expiresIn=" + expiresIn + ", issuedAt=" + issuedAt + "]";
    }
}
