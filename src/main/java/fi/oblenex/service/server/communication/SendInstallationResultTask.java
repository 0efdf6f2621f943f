/*
 * Tells the server, on a background thread, how the installation of a resource ended. The body
 * holds the installation request id, the serial number converted from hex to Base64, a success
 * flag and a free-text message. The status-keyed reply from ServerConnection is reduced to one
 * RESULT_ code, which onPostExecute only logs.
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

public class SendInstallationResultTask extends AsyncTask<URL, Void, String> {

    private int installationRequestId;
    private String serialNumber;
    private boolean success;
    private String resultMessage;

    SendInstallationResultTask(int installationRequestId, String serialNumber, boolean success, String resultMessage) {
        super();
        this.installationRequestId = installationRequestId;
        this.serialNumber = serialNumber;
        this.success = success;
        this.resultMessage = resultMessage;
    }

    private JSONObject buildRequest() {
        JSONObject requestContent = new JSONObject();
        try {
             requestContent.put("installationRequestId", installationRequestId);
             // The serial number arrives here as hex and is sent Base64-encoded, in the same
             // "serialnumber" field AddNewResourceTask uses.
             requestContent.put("serialnumber", Util.hexToBase64(serialNumber));
             requestContent.put("success", success);
             requestContent.put("resultMsg", resultMessage);

        } catch (JSONException e) {
            Util.log("AsyncSendNewResourceInstallationResult", e.getMessage(), e);
        }
        return requestContent;
    }

    @Override
    protected String doInBackground(URL... urls) {
        // A null reply, or one keyed by any status other than 200, 403 or 401, gives the failed
        // code.
        JSONObject response = new ServerConnection().request("POST", buildRequest(), urls);

        if (response != null
            && response.has(String.valueOf(HTTP_OK))) {
            return "RESULT_NEW_RESOURCE_INSTALLATION_COMPLETED_SUCCESSFUL";
        } else if (response != null
            && response.has(String.valueOf(HTTP_FORBIDDEN))) {
            return "RESULT_ACCESS_FORBIDDEN";
        } else if (response != null
            && response.has(String.valueOf(HTTP_UNAUTHORIZED))) {
            return "RESULT_AUTH_TOKEN_EXPIRED";
        } else {
            return "RESULT_NEW_RESOURCE_INSTALLATION_COMPLETED_FAILED";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Nothing is retried or stored here; the result only reaches the log.
        Util.log("AsyncSendNewResourceInstallationResult", result);
    }
}
