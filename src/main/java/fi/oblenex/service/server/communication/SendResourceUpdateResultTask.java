/*
 * Sends the status of a resource update, identified by its ticket id, to the server in the
 * background. The reply is reduced to a success, forbidden, expired-token or failed code, which
 * onPostExecute only logs; nothing is retried or stored.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import fi.oblenex.service.common.Util;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;

public class SendResourceUpdateResultTask extends AsyncTask<URL, Void, String> {

    private int ticketId;
    private String status;

    SendResourceUpdateResultTask(int ticketId, String status) {
        super();
        this.ticketId = ticketId;
        this.status = status;
    }

    private JSONObject buildRequest() {
        JSONObject requestContent = new JSONObject();
        try {
            requestContent.put("ticketId", ticketId);
            // The status text is sent unchanged from the constructor argument.
            requestContent.put("status", status);
        } catch (JSONException e) {
            Util.log("AsyncSendResourceUpdateResult", e.getMessage(), e);
        }
        return requestContent;
    }

    @Override
    protected String doInBackground(URL... urls) {
        // Any status other than 200, 403 or 401, or no reply at all, ends in
        // RESULT_SEND_RESOURCE_UPDATE_STATUS_FAILED.
        JSONObject response = new ServerConnection().request("POST", buildRequest(), urls);

        if (response != null
                && response.has(String.valueOf(HTTP_OK))) {
            return "RESULT_SEND_RESOURCE_UPDATE_STATUS_SUCCESSFUL";
        } else if (response != null
                && response.has(String.valueOf(HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        } else if (response != null
                && response.has(String.valueOf(HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        } else {
            return "RESULT_SEND_RESOURCE_UPDATE_STATUS_FAILED";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Util.log("AsyncSendResourceUpdateResult", result);
    }
}
