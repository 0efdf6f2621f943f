package fi.oblenex.service.api.client;

import android.os.Build;

import fi.oblenex.service.BuildConfig;
import fi.oblenex.service.auth.AuthTokenStore;
import fi.oblenex.service.common.FeatureFlags;
import fi.oblenex.service.common.Util;
import fi.oblenex.service.credential.Credential;
import fi.oblenex.service.server.communication.ServerConnection;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account server's endpoints, relative to the base URL given at login, and the calls that
 * log in and refresh the bearer token.
 */
public class ApiClient {

    private static final Map<String, String> ENDPOINTS = new HashMap<>();

    static {
        ENDPOINTS.put("LOGIN_ENDPOINT", "/auth/login");
        ENDPOINTS.put("OAUTH2_LOGIN_ENDPOINT", "/auth/oauth2");
        ENDPOINTS.put("REFRESH_TOKEN_ENDPOINT", "/auth/refresh");
        ENDPOINTS.put("LOGOUT_ENDPOINT", "/auth/logout");
        ENDPOINTS.put("USER_PROFILE_ENDPOINT", "/user/profile");
        ENDPOINTS.put("RESOURCES_ENDPOINT", "/resources");
        ENDPOINTS.put("RESERVATIONS_ENDPOINT", "/reservations");
        ENDPOINTS.put("RESOURCE_UPDATE_ENDPOINT", "/reservations/update");
        ENDPOINTS.put("RELEASE_RESERVATION_ENDPOINT", "/reservations/release");
        ENDPOINTS.put("PIN_ENTRY_ENDPOINT", "/maintenance/pin-entry");
        ENDPOINTS.put("PIN_DELIVERED_ENDPOINT", "/maintenance/pin-delivered");
        ENDPOINTS.put("PIN_DELIVERY_FAILED_ENDPOINT", "/maintenance/pin-delivery-failed");
        ENDPOINTS.put("BLACK_LIST_DELIVERY_ENDPOINT", "/maintenance/black-list-delivered");
        ENDPOINTS.put("INSTALLATION_REQUESTS_ENDPOINT", "/installation/requests");
        ENDPOINTS.put("NEW_RESOURCE_ENDPOINT", "/installation/resources");
        ENDPOINTS.put("INSTALLATION_RESULT_ENDPOINT", "/installation/result");
        ENDPOINTS.put("RESOURCE_UPDATE_REQUESTS_ENDPOINT", "/resource-updates");
        ENDPOINTS.put("RESOURCE_UPDATE_RESULT_ENDPOINT", "/resource-updates/result");
        ENDPOINTS.put("ADMIN_INFO_ENDPOINT", "/admin/info");
        ENDPOINTS.put("ERROR_REPORT_ENDPOINT", "/diagnostics/error-report");
    }

    private static final String BASE_URL_KEY = "server.url";

    /**
     * Kept with the feature flags, so the sync alarm finds the server after a restart.
     */
    public static void setBaseUrl(String url) {
        FeatureFlags.getInstance().put(BASE_URL_KEY, url);
    }

    public static URL getUrl(String endpointName) throws MalformedURLException {
        return new URL(FeatureFlags.getInstance().get(BASE_URL_KEY) + ENDPOINTS.get(endpointName));
    }

    public static String getUserAgent() {
        return "OblenexSDK/" + BuildConfig.OBLENEX_SDK_VERSION + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /**
     * Sends one request to the named endpoint. Returns the reply keyed by its status code, as
     * ServerConnection gives it, or null when the server could not be reached.
     */
    public static JSONObject request(String requestMethod, String endpointName, JSONObject body) {
        return request(true, requestMethod, endpointName, body);
    }

    private static JSONObject request(boolean doRefresh, String requestMethod, String endpointName, JSONObject body) {
        try {
            return new ServerConnection().requestWithRefresh(doRefresh, requestMethod, body, getUrl(endpointName));
        } catch (MalformedURLException e) {
            Util.log("ApiClient", e.getMessage(), e);
            return null;
        }
    }

    /**
     * The body of a 200 reply, or null for any other result.
     */
    public static String getOkBody(JSONObject response) {
        return (response == null) ? null : response.optString("200", null);
    }

    /**
     * Logs in with the credential and keeps the token pair it gets.
     */
    public static boolean login(Credential credential) {
        try {
            AuthTokenStore.getInstance(Util.getContext()).clear();
            return storeTokens(request(false, "POST", credential.getEndpointName(), credential.toRequest()));
        } catch (JSONException e) {
            Util.log("ApiClient", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Trades the refresh token for a new token pair. A 401 here is not refreshed again.
     */
    public static boolean refreshAuthToken() {
        AuthTokenStore store = AuthTokenStore.getInstance(Util.getContext());
        if (store.getRefreshToken() == null) {
            return false;
        }
        try {
            JSONObject body = new JSONObject().put("refreshToken", store.getRefreshToken());
            return storeTokens(request(false, "POST", "REFRESH_TOKEN_ENDPOINT", body));
        } catch (JSONException e) {
            Util.log("ApiClient", e.getMessage(), e);
            return false;
        }
    }

    private static boolean storeTokens(JSONObject response) throws JSONException {
        String body = getOkBody(response);
        if (body == null) {
            return false;
        }
        JSONObject tokens = new JSONObject(body);
        AuthTokenStore.getInstance(Util.getContext()).setTokens(tokens.getString("token"),
                tokens.getString("refreshToken"), tokens.getLong("expiresIn"));
        return true;
    }
}
