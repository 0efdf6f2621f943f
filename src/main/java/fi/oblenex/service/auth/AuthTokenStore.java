package fi.oblenex.service.auth;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * Keeps the bearer token of the logged-in user, its refresh token and its expiry.
 */
public class AuthTokenStore {

    public static final String RESULT_AUTH_TOKEN_NOT_AVAILABLE = "RESULT_AUTH_TOKEN_NOT_AVAILABLE";

    private static AuthTokenStore instance = null;

    private final SharedPreferences preferences;

    private AuthTokenStore(Context context) {
        preferences = context.getSharedPreferences("oblenex_auth", Context.MODE_PRIVATE);
    }

    public static synchronized AuthTokenStore getInstance(Context context) {
        if (instance == null) {
            instance = new AuthTokenStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns RESULT_AUTH_TOKEN_NOT_AVAILABLE when nobody is logged in.
     */
    public String getAuthToken() {
        return preferences.getString("token", RESULT_AUTH_TOKEN_NOT_AVAILABLE);
    }

    public String getRefreshToken() {
        return preferences.getString("refreshToken", null);
    }

    /**
     * Null when no token is stored.
     */
    public Date getTokenExpiry() {
        long expiry = preferences.getLong("expiry", 0);
        return (expiry == 0) ? null : new Date(expiry);
    }

    /**
     * Stores the token pair from a login or refresh reply: {token, refreshToken, expiresIn (s)}.
     */
    public void setTokens(String token, String refreshToken, long expiresInSeconds) {
        preferences.edit().putString("token", token).putString("refreshToken", refreshToken)
                .putLong("expiry", System.currentTimeMillis() + expiresInSeconds * 1000L).commit();
    }

    public void clear() {
        preferences.edit().clear().commit();
    }
}
