/*
 * One token type, whose text is Bearer rather than the constant name BEARER.
 */
package connector.common.oauth2.common;

/**
 * OAuth2 token types.
 */
public enum TokenType {
    BEARER;

    @Override
    public String toString() {
        return "Bearer";
    }
}
