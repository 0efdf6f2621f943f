/*
 * Holds the logged-in user's cached profile and reads per-resource lists from the local Database.
 * The send methods report lock activity to the server. Login state comes only from whether
 * AuthTokenStore holds a token. Each send builds a JSON body through post and calls
 * ApiClient.request, which uses the refreshing request path. It then writes the outcome back to
 * the Database: pin entries and reservations always get a status, while pin deliveries and new
 * resources are marked only when accepted. The cached profile is the only mutable field and is
 * read and replaced under the class lock in getUser.
 */
package fi.oblenex.service.core.session;

import fi.oblenex.service.api.client.ApiClient;
import fi.oblenex.service.auth.AuthTokenStore;
import fi.oblenex.service.common.FeatureFlags;
import fi.oblenex.service.common.Util;
import fi.oblenex.service.data.BlackListEntry;
import fi.oblenex.service.data.Database;
import fi.oblenex.service.data.NewResource;
import fi.oblenex.service.data.PinDelivery;
import fi.oblenex.service.data.PinEntry;
import fi.oblenex.service.model.AccessRecord;
import fi.oblenex.service.model.ProtocolSchedule;
import fi.oblenex.service.model.ResourceSchedule;
import fi.oblenex.service.model.UserProfile;
import fi.oblenex.service.server.communication.ServerCallback;
import fi.oblenex.service.server.communication.ServerClient;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user's session and the calls that deliver what the resources report. The send
 * methods block, so they run on a background handler; each marks its row delivered when the
 * server takes it and leaves it queued otherwise.
 */
public class AppState {

    private static UserProfile user = null;

    /**
     * With refresh, or when nothing is cached yet, the profile is fetched from the server.
     */
    public static synchronized UserProfile getUser(boolean refresh) throws SessionException {
        // Checked before any fetch, so a logged-out caller gets an exception rather than a request
        // without a token.
        if (!isLoggedIn()) {
            throw new SessionException("User is not logged in");
        }
        // With refresh false, the first call fetches and later calls return the cached profile;
        // with refresh true, every call fetches and replaces it.
        if (refresh || (user == null)) {
            String body = ApiClient.getOkBody(ApiClient.request("GET", "USER_PROFILE_ENDPOINT", null));
            if (body == null) {
                throw new SessionException("Failed to fetch the user profile");
            }
            try {
                user = UserProfile.fromJson(new JSONObject(body));
            } catch (JSONException e) {
                throw new SessionException(e.getMessage());
            }
        }
        return user;
    }

    public static boolean isLoggedIn() {
        // AuthTokenStore returns its sentinel when no token is stored, so any stored token,
        // expired or not, counts as logged in.
        return !AuthTokenStore.getInstance(Util.getContext()).getAuthToken().equals(AuthTokenStore.RESULT_AUTH_TOKEN_NOT_AVAILABLE);
    }

    public static boolean refreshToken() {
        return ApiClient.refreshAuthToken();
    }

    public static Date getTokenExpiry() {
        return AuthTokenStore.getInstance(Util.getContext()).getTokenExpiry();
    }

    public static boolean isNfcEnabled() {
        // NFC is enabled exactly when a user is logged in; no separate setting is read.
        return isLoggedIn();
    }

    public static boolean isNfcBlocked() {
        return FeatureFlags.getInstance().isEnabled("nfc.blocked");
    }

    public static List<ResourceSchedule> getResourceSchedules(String resourceCode) {
        return getResourceList(resourceCode, "resourceSchedules", ResourceSchedule::fromJson);
    }

    public static List<ProtocolSchedule> getProtocolSchedules(String resourceCode) {
        return getResourceList(resourceCode, "protocolSchedules", ProtocolSchedule::fromJson);
    }

    public static List<AccessRecord> getAccessRecords(String resourceCode) {
        return getResourceList(resourceCode, "accessRecords", AccessRecord::fromJson);
    }

    /**
     * The list stored under key in the resource whose hex id is resourceCode; empty when there is
     * none.
     */
    private static <T> List<T> getResourceList(String resourceCode, String key, Function<JSONObject, T> parser) {
        List<T> result = new ArrayList<>();
        JSONObject resource = Database.getInstance(Util.getContext()).getResource(resourceCode);
        JSONArray list = (resource == null) ? null : resource.optJSONArray(key);
        // The null check in the loop condition makes a missing resource or key yield an empty
        // list.
        for (int i = 0; (list != null) && (i < list.length()); i++) {
            result.add(parser.apply(list.optJSONObject(i)));
        }
        return result;
    }

    public static void sendPinEntry(PinEntry pinEntry) {
        JSONObject response = post("PIN_ENTRY_ENDPOINT", new JSONObject(),
                "resourceId", pinEntry.getResourceId(), "data", pinEntry.getData(), "timestamp", pinEntry.getTimestamp());
        // Only a 200 reply marks the entry DELIVERED; a null response or any other code leaves it
        // NOT_DELIVERED.
        String status = (ApiClient.getOkBody(response) != null) ? "DELIVERED" : "NOT_DELIVERED";
        // Stores the reply's status code and the time of this attempt, replacing the values set
        // when the entry was saved.
        Database.getInstance(Util.getContext()).updatePinEntryStatus(pinEntry, status, getStatusCode(response), new Date().getTime());
    }

    public static void sendPinDeliveryStatus(PinDelivery pinDelivery, String endpointName) {
        JSONObject response = post(endpointName, new JSONObject(),
                "resourceId", pinDelivery.getResourceId(), "pinId", pinDelivery.getPinId());
        // On any result other than 200, the row is left as it was saved.
        if (ApiClient.getOkBody(response) != null) {
            Database.getInstance(Util.getContext()).markPinDeliveryReported(pinDelivery);
        }
    }

    public static void sendBlackListDeliveryStatus(BlackListEntry blackListEntry) {
        try {
            // The anonymous callback overrides nothing. A MalformedURLException thrown while
            // building the request is logged here.
            new ServerClient().sendBlackListDeliveryStatus(blackListEntry, new ServerCallback() {});
        } catch (MalformedURLException e) {
            Util.log("AppState", e.getMessage(), e);
        }
    }

    /**
     * Registers a newly installed lock and returns the task's result. The registration leaves the
     * queue when the server takes it or says the lock is already registered.
     */
    public static String sendNewResourceInstallation(NewResource newResource) {
        String result = new ServerClient().addNewResource(newResource.getInstallationRequestId(), newResource);
        // Any result not starting with RESULT_ counts as accepted. A RESULT_ value containing
        // ALREADY also leaves the queue, and every other RESULT_ value keeps the row queued.
        if (!result.startsWith("RESULT_") || result.contains("ALREADY")) {
            Database.getInstance(Util.getContext()).markNewResourceDelivered(newResource);
        }
        return result;
    }

    public static void sendResourceUpdate(int reservationId) {
        sendReservation("RESOURCE_UPDATE_ENDPOINT", reservationId, "UNDELIVERED_RESOURCE_RESERVATION_UPDATE");
    }

    public static void releaseResourceReservation(int reservationId) {
        sendReservation("RELEASE_RESERVATION_ENDPOINT", reservationId, "UNDELIVERED_RELEASING_RESOURCE_RESERVATION_UPDATE");
    }

    private static void sendReservation(String endpointName, int reservationId, String undeliveredStatus) {
        JSONObject response = post(endpointName, new JSONObject(), "id", reservationId);
        // A 200 reply gives DELIVERED; otherwise the caller's undelivered status is stored, which
        // differs between update and release.
        String status = (ApiClient.getOkBody(response) != null) ? "DELIVERED" : undeliveredStatus;
        Database.getInstance(Util.getContext()).setReservationUpdateStatus(reservationId, status);
    }

    /**
     * Posts the key and value pairs as one JSON object.
     */
    private static JSONObject post(String endpointName, JSONObject body, Object... keysAndValues) {
        try {
            // Keys sit at even indexes, each followed by its value; sendReservation's call yields
            // the body {"id": reservationId}.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                body.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            // On a JSONException the pairs already put are kept, and the request is still sent.
            Util.log("AppState", e.getMessage(), e);
        }
        return ApiClient.request("POST", endpointName, body);
    }

    private static String getStatusCode(JSONObject response) {
        // Replies are keyed by status code, so the first key is the code, e.g. {"503": "..."}
        // gives "503"; a null or empty reply gives NO_STATUS_CODE.
        return (response == null || !response.keys().hasNext()) ? "NO_STATUS_CODE" : response.keys().next();
    }
}
