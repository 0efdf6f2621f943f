/*
 * Registers a newly found resource with the server on a background thread and, when the server
 * answers with installation data, stores that data locally. buildRequest turns the constructor's
 * request id and NewResource into a JSON body. doInBackground posts it through ServerConnection
 * and reads the reply, which is keyed by the HTTP status code as a decimal string such as "200".
 * Success saves a ResourceInstallation with status PENDING and returns the reply text, and every
 * other outcome is reduced to one RESULT_ code string. The Database instance is fetched in the
 * constructor, so Util's context must already be set when the task is created.
 */
package fi.oblenex.service.server.communication;

import android.os.AsyncTask;

import fi.oblenex.service.common.Util;
import fi.oblenex.service.data.Database;
import fi.oblenex.service.data.NewResource;
import fi.oblenex.service.data.ResourceInstallation;

import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import static java.net.HttpURLConnection.HTTP_BAD_GATEWAY;
import static java.net.HttpURLConnection.HTTP_FORBIDDEN;
import static java.net.HttpURLConnection.HTTP_GATEWAY_TIMEOUT;
import static java.net.HttpURLConnection.HTTP_INTERNAL_ERROR;
import static java.net.HttpURLConnection.HTTP_NOT_IMPLEMENTED;
import static java.net.HttpURLConnection.HTTP_OK;
import static java.net.HttpURLConnection.HTTP_UNAUTHORIZED;
import static java.net.HttpURLConnection.HTTP_UNAVAILABLE;
import static java.net.HttpURLConnection.HTTP_VERSION;

public class AddNewResourceTask extends AsyncTask<URL, Void, String> {

    /**
     * Taken in the constructor and written to only when a 200 reply carries keyUpdate.
     */
    private Database database;
    private NewResource resource;
    /**
     * Sent in the request body and copied into the saved installation, which ties the server reply
     * to the stored row.
     */
    private int installationRequestId;

    AddNewResourceTask(int installationRequestId, NewResource resource) {
        super();
        this.database = Database.getInstance(Util.getContext());
        this.installationRequestId = installationRequestId;
        this.resource = resource;
    }

    /**
     * A JSONException stops the puts partway, and the object holding only the fields put so far is
     * still returned and sent.
     */
    private JSONObject buildRequest() {
        JSONObject requestContent = new JSONObject();
        try {
            requestContent.put("installationRequestId", installationRequestId);
            requestContent.put("serialnumber", resource.getSerialNumber());
            requestContent.put("firmwareInfo", resource.getFirmwareInfo());
            requestContent.put("buildHash", resource.getBuildHash());
            requestContent.put("resourceId", resource.getResourceId());
            requestContent.put("macAddress", resource.getMacAddress());

            // protocolVersion is only sent when known
            if (resource.getProtocolVersion() != null) {
                requestContent.put("protocolVersion", resource.getProtocolVersion());
            }
        } catch (JSONException e) {
            Util.log("AsyncAddNewResource", e.getMessage(), e);
        }
        return requestContent;
    }

    @Override
    protected String doInBackground(URL... urls) {
        try {
            // ServerConnection gets every URL passed to execute. A null reply skips every branch
            // below and ends in RESULT_ADD_NEW_RESOURCE_FAILED.
            JSONObject response = new ServerConnection().request("POST", buildRequest(), urls);

            if (response != null
                    && response.has(String.valueOf(HTTP_OK))) {

                // The value under "200" is itself JSON text, so it is parsed a second time.
                JSONObject requestResponse = new JSONObject(response.getString(String.valueOf(HTTP_OK)));

                // A 200 reply without keyUpdate saves nothing and falls through to the generic
                // failure code.
                if (requestResponse.has("keyUpdate")) {

                    ResourceInstallation installation = new ResourceInstallation();
                    // The resource id is sent as-is in the request but stored here decoded from
                    // Base64.
                    installation.setResourceId(Util.decodeBase64(resource.getResourceId()));
                    installation.setInstallationRequestId(installationRequestId);
                    // getString throws if any of these keys is missing. A reply lacking, say,
                    // bleConfig reaches the catch before saveInstallation, so nothing is stored.
                    installation.setKeyUpdate(requestResponse.getString("keyUpdate"));
                    installation.setSetTime(requestResponse.getString("setTime"));
                    installation.setTestToken(requestResponse.getString("testToken"));
                    installation.setStatus("PENDING");
                    installation.setDesfireConfiguration(requestResponse.getString("desfireConfiguration"));
                    installation.setResourceConfig(requestResponse.getString("resourceConfig"));
                    installation.setBleConfig(requestResponse.getString("bleConfig"));

                    database.saveInstallation(installation);

                    // On success the whole parsed reply is returned as text, not a RESULT_ code.
                    return String.valueOf(requestResponse);
                }
            } else if (response != null
                    && response.has(String.valueOf(HTTP_FORBIDDEN))) {
                return "RESULT_ACCESS_FORBIDDEN";
            } else if (response != null
                    && response.has(String.valueOf(HTTP_UNAUTHORIZED))) {
                return "RESULT_AUTH_TOKEN_EXPIRED";
            } else if (response != null
                    && (response.has(String.valueOf(HTTP_INTERNAL_ERROR))
                    || response.has(String.valueOf(HTTP_NOT_IMPLEMENTED))
                    || response.has(String.valueOf(HTTP_BAD_GATEWAY))
                    || response.has(String.valueOf(HTTP_UNAVAILABLE))
                    || response.has(String.valueOf(HTTP_GATEWAY_TIMEOUT))
                    || response.has(String.valueOf(HTTP_VERSION)))) {
                // Statuses 500, 501, 502, 503, 504 and 505 (HTTP_VERSION) all map to this one
                // code.
                return "RESULT_ADD_NEW_RESOURCE_FAILED_INTERNAL_SERVER_ERROR";
            } else if (response != null) {
                // For any other status only the first key the JSONObject yields is read. Its value
                // must be JSON carrying "exception", or getString throws and the catch returns the
                // generic failure.
                final Iterator<String> responseKeys = response.keys();
                if (responseKeys != null && responseKeys.hasNext()) {
                    final String key = responseKeys.next();
                    JSONObject requestResponse = new JSONObject(response.getString(key));
                    Util.log("AsyncAddNewResource", requestResponse.getString("exception"));

                    // Messages are matched exactly. The first form embeds this resource's serial
                    // number, as in "Serial number ABC is already used by other resource". The
                    // form without a number maps to the already-installed code. Any other message,
                    // or the default, ends in RESULT_ADD_NEW_RESOURCE_FAILED.
                    String message = requestResponse.optString("message", "RESULT_ADD_NEW_RESOURCE_FAILED");

                    if (message.equals("Serial number " + resource.getSerialNumber() + " is already used by other resource")) {
                        return "RESULT_ADD_NEW_RESOURCE_FAILED_SERIAL_NUMBER_ALREADY_EXISTS";
                    } else if (message.equals("Serial number is already used by other resource")) {
                        return "RESULT_ADD_NEW_RESOURCE_FAILED_ALREADY_INSTALLED";
                    }
                }
            }

            return "RESULT_ADD_NEW_RESOURCE_FAILED";
        } catch (JSONException e) {
            // Catches parse failures from both the success branch and the error branches.
            Util.log("AsyncAddNewResource", "ERROR_ADD_NEW_RESOURCE", e);
            return "RESULT_ADD_NEW_RESOURCE_FAILED";
        }
    }
}
