package fi.oblenex.service.server.communication;

import fi.oblenex.service.api.client.ApiClient;
import fi.oblenex.service.common.Util;
import fi.oblenex.service.data.BlackListEntry;
import fi.oblenex.service.data.Database;
import fi.oblenex.service.data.NewResource;
import fi.oblenex.service.data.Reservation;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fetches the user's data from the server into the Database, and runs this package's tasks.
 * Every call blocks, so it is made off the main thread; the ServerCallback gets the reply body, or
 * null when the call failed, and what it returns is returned.
 */
public class ServerClient {

    public String getCurrentReservationList(ServerCallback callback) {
        String body = ApiClient.getOkBody(ApiClient.request("GET", "RESERVATIONS_ENDPOINT", null));
        try {
            if (body != null) {
                JSONArray json = new JSONArray(body);
                List<Reservation> reservations = new ArrayList<>();
                for (int i = 0; i < json.length(); i++) {
                    reservations.add(Reservation.fromJson(json.getJSONObject(i)));
                }
                Database.getInstance(Util.getContext()).replaceReservations(reservations);
            }
        } catch (JSONException e) {
            Util.log("ServerClient", e.getMessage(), e);
            body = null;
        }
        return callback.onResult(body);
    }

    /**
     * Fetches the user's resources, with their access records and schedules.
     */
    public String synchronize(ServerCallback callback) {
        String body = ApiClient.getOkBody(ApiClient.request("GET", "RESOURCES_ENDPOINT", null));
        try {
            if (body != null) {
                Database.getInstance(Util.getContext()).replaceResources(new JSONArray(body));
            }
        } catch (JSONException e) {
            Util.log("ServerClient", e.getMessage(), e);
            body = null;
        }
        return callback.onResult(body);
    }

    /**
     * The task marks the entry delivered on 200; the callback gets its RESULT_ code on the main
     * thread.
     */
    public void sendBlackListDeliveryStatus(BlackListEntry entry, ServerCallback callback) throws MalformedURLException {
        new BlackListDeliveryTask(callback::onResult, entry).execute(ApiClient.getUrl("BLACK_LIST_DELIVERY_ENDPOINT"));
    }

    /**
     * Returns the reply of the server, or a RESULT_ code when it refused the resource.
     */
    public String addNewResource(int installationRequestId, NewResource resource) {
        try {
            return new AddNewResourceTask(installationRequestId, resource).execute(ApiClient.getUrl("NEW_RESOURCE_ENDPOINT")).get();
        } catch (MalformedURLException | ExecutionException | InterruptedException e) {
            Util.log("ServerClient", e.getMessage(), e);
            return "RESULT_ADD_NEW_RESOURCE_FAILED";
        }
    }

    public String sendInstallationResult(int installationRequestId, String serialNumber, boolean success, String message) {
        try {
            return new SendInstallationResultTask(installationRequestId, serialNumber, success, message)
                    .execute(ApiClient.getUrl("INSTALLATION_RESULT_ENDPOINT")).get();
        } catch (MalformedURLException | ExecutionException | InterruptedException e) {
            Util.log("ServerClient", e.getMessage(), e);
            return "RESULT_NEW_RESOURCE_INSTALLATION_COMPLETED_FAILED";
        }
    }

    public String sendResourceUpdateResult(int ticketId, String status) {
        try {
            return new SendResourceUpdateResultTask(ticketId, status).execute(ApiClient.getUrl("RESOURCE_UPDATE_RESULT_ENDPOINT")).get();
        } catch (MalformedURLException | ExecutionException | InterruptedException e) {
            Util.log("ServerClient", e.getMessage(), e);
            return "RESULT_SEND_RESOURCE_UPDATE_STATUS_FAILED";
        }
    }
}
