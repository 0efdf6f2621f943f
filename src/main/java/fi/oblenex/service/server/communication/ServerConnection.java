/*
 * Sends a JSON request over HttpURLConnection and returns the reply as a one-key JSONObject keyed
 * by the HTTP status code. requestWithRefresh logs a masked copy of the payload, calls
 * openConnection to set headers and write the body, then calls readResponse to read the reply, and
 * maps statuses 200, 400, 401, 403, 404 and 410 to results. Every other status, and every failure,
 * gives null. On 401 it refreshes the auth token once and repeats the whole request with
 * refreshing turned off. When the diagnostic flag is on, each non-200 outcome after connecting is
 * sent as an error report.
 */
package fi.oblenex.service.server.communication;

import fi.oblenex.service.OblenexService;
import fi.oblenex.service.api.client.ApiClient;
import fi.oblenex.service.auth.AuthTokenStore;
import fi.oblenex.service.common.FeatureFlags;
import fi.oblenex.service.common.Util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection {
    /**
     * Only urls[0] is used. Timeouts and other IOExceptions are logged with different messages,
     * and both return null instead of throwing.
     */
    private HttpURLConnection openConnection(String requestMethod, JSONObject request, URL... urls){
        String auth;
        HttpURLConnection conn;

        try {
            auth = AuthTokenStore.getInstance(Util.getContext()).getAuthToken();

            conn = (HttpURLConnection) urls[0].openConnection();

            // The store returns this sentinel string when it has no token, so in that case the
            // request goes out without an Authorization header.
            if(!auth.equals("RESULT_AUTH_TOKEN_NOT_AVAILABLE")) {
                conn.setRequestProperty("Authorization", "Bearer " + auth);
            }
            conn.setRequestMethod(requestMethod);
            // Connect and read each allow 15 s; a timeout raises SocketTimeoutException, which is
            // caught before the general IOException.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Language", "en-US");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("X-OblenexUserAgent", ApiClient.getUserAgent());
            if(requestMethod.equals("GET")) {
                conn.setDoInput(true);
            }
            // A body is written only for POST or PUT with a non-null request; GET, DELETE and the
            // rest never send one.
            if((requestMethod.equals("POST") || requestMethod.equals("PUT")) && (request != null)) {
                // Fixed-length streaming has to be set before getOutputStream, and the number of
                // bytes written below must equal this UTF-8 byte count of the JSON text.
                conn.setFixedLengthStreamingMode(request.toString().getBytes(StandardCharsets.UTF_8).length);
                conn.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                // writeBytes emits one byte per char, its low eight bits; the string it gets is
                // the output of Util.utf8ToLatin1 on the JSON text.
                wr.writeBytes(Util.utf8ToLatin1(request.toString()));
                wr.flush();
                wr.close();
            }
            conn.connect();
        } catch (SocketTimeoutException ste) {
            Util.log("ServerConnection", "Connection timeout exception" + " " + urls[0] + " " + "returned HTTP" + " " + ste);
            return null;
        } catch (IOException ioe) {
            Util.log("ServerConnection", "No Internet" + " " + urls[0] + " " + "returned HTTP" + " " + ioe);
            return null;
        }

        return conn;
    }

    /**
     * Default entry point, which allows one token refresh and retry on 401.
     */
    public JSONObject request(String requestMethod, JSONObject request, URL... urls) {
        return requestWithRefresh(true, requestMethod, request, urls);
    }

    /**
     * doRefresh decides whether a 401 triggers a refresh and retry. The retry passes false, so
     * there is at most one extra attempt. The result is null on connect failure, IO or JSON
     * errors, or an unhandled status.
     */
    public JSONObject requestWithRefresh(boolean doRefresh, String requestMethod, JSONObject request, URL... urls) {
        HttpURLConnection conn;
        String payloadAsString = null;
        int responseCode = 0;
        String response;

        Properties diagnosticData;
        // The flag is read once, before sending, and is used only in the finally block below.
        boolean diagnosticEnabled = FeatureFlags.getInstance().isEnabled("diagnostic.enabled");

        Util.log("ServerConnection", "Sending to server:" + " " + urls[0] + "\n");
        try {
            // Credentials are masked before the payload is logged
            if(request != null) {
                // Reparsing the text yields a separate object, so masking fields here never
                // changes the request that is sent.
                JSONObject redactedCredentials = new JSONObject(request.toString());
                if(redactedCredentials.has("password")) {
                    redactedCredentials.put("password", "<removed>");
                }
                if(redactedCredentials.has("oldPassword")) {
                    redactedCredentials.put("oldPassword", "<removed>");
                }
                if(redactedCredentials.has("newPassword")) {
                    redactedCredentials.put("newPassword", "<removed>");
                }
                if(redactedCredentials.has("authToken")) {
                    redactedCredentials.put("authToken", "<removed>");
                }
                if(redactedCredentials.has("refreshToken")) {
                    redactedCredentials.put("refreshToken", "<removed>");
                }
                if(redactedCredentials.has("pushToken")) {
                    redactedCredentials.put("pushToken", "<removed>");
                }
                // The indented, masked text is logged and also used as OBLENEX_SERVER_REQUEST in
                // the diagnostic report. If a JSONException occurs, it stays null.
                payloadAsString = redactedCredentials.toString(2);
            } else {
                payloadAsString = "no payload";
            }
            Util.log("ServerConnection", payloadAsString);
        } catch (JSONException e) {
            Util.log("ServerConnection", e.getMessage(), e);
        }

        // A null connection returns before the try/finally, so no diagnostic report is sent and
        // there is nothing to disconnect.
        conn = openConnection(requestMethod, request, urls);
        // Unable to connect
        if(conn == null) {
            return null;
        }

        response = null;
        try {
            // The redacted copy is only logged; the result carries the raw response
            String rawResponse = readResponse(conn);
            response = rawResponse;

            // readResponse has already fetched the response, so this reads the status it got.
            responseCode = conn.getResponseCode();
            try {
                Util.log("ServerConnection", "Received from server (response code: " + responseCode + "):");
                // Masking "token" affects only the logged text; a non-JSON body throws here and is
                // logged raw by the catch.
                JSONObject redactedResponse = new JSONObject(rawResponse);
                if(redactedResponse.has("token")) {
                    redactedResponse.put("token", "<removed>");
                }
                response = redactedResponse.toString(2);
            } catch(Exception e) {
                // Not JSON, logged as it is
                response = rawResponse;
            }
            Util.log("ServerConnection", response);

            JSONObject result;
            // Each handled status wraps the raw body as a string, trailing newline included, so
            // callers must parse it again. For example, 404 with body {"e":1} gives
            // {"404":"{\"e\":1}\n"}; with no stream the value is JSONObject.NULL.
            switch(responseCode) {
                case HttpURLConnection.HTTP_BAD_REQUEST:
                    if(rawResponse == null) {
                        // Happens when server returns no content
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST), JSONObject.NULL);
                    } else {
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_BAD_REQUEST), rawResponse);
                    }

                    return result;
                case HttpURLConnection.HTTP_OK:
                    if(rawResponse == null) {
                        // Happens when server returns no content
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_OK), JSONObject.NULL);
                    } else {
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_OK), rawResponse);
                    }

                    return result;
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    // Retry once after a successful token refresh
                    if(doRefresh && ApiClient.refreshAuthToken()) {
                        // The retry's result is returned directly, but this call's finally still
                        // runs: with diagnostics on it reports the first 401, and then it
                        // disconnects the first connection.
                        return requestWithRefresh(false, requestMethod, request, urls);
                    }

                    if(rawResponse == null) {
                        // Happens when server returns no content
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED), JSONObject.NULL);
                    } else {
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_UNAUTHORIZED), rawResponse);
                    }

                    return result;
                case HttpURLConnection.HTTP_FORBIDDEN:
                    if(rawResponse == null) {
                        // Happens when server returns no content
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN), JSONObject.NULL);
                    } else {
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_FORBIDDEN), rawResponse);
                    }

                    return result;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    if(rawResponse == null) {
                        // Happens when server returns no content
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND), JSONObject.NULL);
                    } else {
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_NOT_FOUND), rawResponse);
                    }

                    return result;
                case HttpURLConnection.HTTP_GONE:
                    if(rawResponse == null) {
                        // Happens when server returns no content
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_GONE), JSONObject.NULL);
                    } else {
                        result = new JSONObject().put(String.valueOf(HttpURLConnection.HTTP_GONE), rawResponse);
                    }

                    return result;
                default:
                    // Statuses such as 201, 204 or 500 are thrown and caught below, so the caller
                    // receives null.
                    throw new ServerException(urls[0] + " returned HTTP " + conn.getResponseCode());
            }
        } catch (IOException ioe) {
            Util.log("ServerConnection", "ERROR_SERVER_CONNECTION", ioe);
        } catch (ServerException se) {
            Util.log("ServerConnection", "ERROR_SERVER_CONNECTION", se);
        } catch (JSONException e) {
            Util.log("ServerConnection", e.getMessage(), e);
        } finally {
            // responseCode stays 0 when reading fails before the status is known, so those
            // failures are reported as well. response holds the pretty-printed masked body when it
            // parsed as JSON, otherwise the raw text.
            if(diagnosticEnabled && responseCode != HttpURLConnection.HTTP_OK) {
                diagnosticData = new Properties();

                diagnosticData.put("OBLENEX_MESSAGE", "Server returned status code that is not 200");
                diagnosticData.put("OBLENEX_SERVER_STATUS_CODE", responseCode + "");
                diagnosticData.put("OBLENEX_SERVER_URL", urls[0].toString());
                diagnosticData.put("OBLENEX_SERVER_REQUEST", payloadAsString);

                if(response != null) {
                    diagnosticData.put("OBLENEX_SERVER_RESPONSE", response);
                } else {
                    diagnosticData.put("OBLENEX_SERVER_RESPONSE", "no response");
                }

                OblenexService.Debug.sendErrorReport(diagnosticData, true);
            }

            // Runs for every outcome inside the try, including the 401 retry path.
            conn.disconnect();
        }
        // Reached only after one of the caught exceptions.
        return null;
    }

    /**
     * Returns the body with "\n" after every line, for example "a\nb" becomes "a\nb\n". Returns
     * null when there is no stream; a failed read is thrown.
     */
    private String readResponse(HttpURLConnection conn) throws IOException {
        InputStream inStream = null;

        try {
            // Any non-200 status reads the error stream, which can be null when the server sent no
            // body; the method then returns null.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                inStream = conn.getErrorStream();
            } else if(conn.getInputStream() != null) {
                inStream = conn.getInputStream();
            }

            if(inStream != null) {
                // InputStreamReader without a charset decodes with the platform default.
                BufferedReader br = new BufferedReader(new InputStreamReader(inStream));
                StringBuilder response = new StringBuilder();
                String line;

                while ((line = br.readLine()) != null) {
                    response.append(line).append("\n");
                }
                br.close();

                return response.toString();
            }
        } catch(IOException e) {
            // The exception is rethrown after printing, so requestWithRefresh's IOException
            // handler logs it and returns null.
            e.printStackTrace();
            throw e;
        }

        return null;
    }
}
