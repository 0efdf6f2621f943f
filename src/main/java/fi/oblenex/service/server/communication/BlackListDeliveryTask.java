/*
 * Reports to the server that a black list snapshot has reached a resource, and marks the snapshot
 * delivered locally once the server accepts the report. The request carries the entry's resource
 * id and snapshot version. doInBackground maps the status-keyed reply to a RESULT_ code, and
 * onPostExecute passes that code to the ResultCallback on the main thread before logging it.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.data.BlackListEntry;
import fi.oblenex.service.data.Database;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

class BlackListDeliveryTask extends AsyncTask<URL, Void, String> {

    private ResultCallback listener;
    private Database database;
    private BlackListEntry entry;

    BlackListDeliveryTask(ResultCallback listener, BlackListEntry entry) {
        super();
        this.database = Database.getInstance(Util.getContext());
        this.listener = listener;
        this.entry = entry;
    }

    private JSONObject buildRequest() {
        JSONObject requestContent = new JSONObject();
        try {
            requestContent.put("resourceId", entry.getResourceId());
            requestContent.put("snapshotVersion", entry.getSnapshotVersion());
        } catch (JSONException e) {
            Util.log("AsyncBlackListDeliveryStatus",  e.getMessage(), e);
        }
        return requestContent;
    }

    @Override
    protected String doInBackground(URL... urls) {
        JSONObject response = new ServerConnection().request("POST", buildRequest(), urls);

        if (response != null
                && response.has(String.valueOf(HTTP_OK))) {

            // Only a 200 reply marks the entry, so any other outcome leaves it recorded as
            // undelivered.
            database.markBlackListDelivered(entry.getResourceId(), entry.getSnapshotVersion());

            return "RESULT_BLACK_LIST_DELIVERY_SUCCESSFUL";
        } else if (response != null
                && response.has(String.valueOf(HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        } else if (response != null
                && response.has(String.valueOf(HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        } else {
            return "RESULT_BLACK_LIST_DELIVERY_FAILED";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResult(result);
        Util.log("AsyncBlackListDeliveryStatus",  result);
    }

    /**
     * Receives one of the four RESULT_ codes produced by doInBackground.
     */
    interface ResultCallback {
        void onResult(String resultCode);
    }
}
