package fi.oblenex.service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hands out the resource updates that the server holds for the user.
 */
public class OblenexResourceUpdateService {

    public interface ResourceUpdateRequestListCallback {
        void onSuccess(List<ResourceUpdateRequest> requests);

        void onError(int errorCode);
    }

    /**
     * An update of one resource's configuration, identified by its ticket.
     */
    public static class ResourceUpdateRequest {

        private final JSONObject data;

        protected ResourceUpdateRequest(JSONObject data) {
            this.data = data;
        }

        public int getTicketId() {
            return data.optInt("ticketId");
        }

        public String getResourceMacAddress() {
            return data.optString("resourceMacAddress");
        }

        /**
         * The Base64 value of one configuration step, by its key in OblenexService.
         */
        String getConfiguration(String key) {
            return data.optString(key);
        }
    }

    private final OblenexService service;

    public OblenexResourceUpdateService(OblenexService service) {
        this.service = service;
    }

    public void getResourceUpdateRequests(final ResourceUpdateRequestListCallback callback) {
        service.fetch("GET", "RESOURCE_UPDATE_REQUESTS_ENDPOINT", null, body -> {
            JSONArray json = new JSONArray(body);
            List<ResourceUpdateRequest> requests = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                requests.add(new ResourceUpdateRequest(json.getJSONObject(i)));
            }
            return requests;
        }, callback::onSuccess, callback::onError);
    }
}
