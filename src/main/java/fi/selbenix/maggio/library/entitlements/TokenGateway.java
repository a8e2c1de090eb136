package fi.selbenix.maggio.library.entitlements;

/**
 * Where an entitlements source keeps the user's token: read before each request, replaced by a
 * refreshed token and set to null on sign-out.
 */
public interface TokenGateway {
    String getToken();

    /**
     * Null clears the token, as sign-out does.
     */
    void setToken(String token);
}
