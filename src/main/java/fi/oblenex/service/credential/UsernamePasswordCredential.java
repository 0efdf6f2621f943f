/*
 * Sends a username and password, both fixed at construction, as a two-key JSON body to the
 * endpoint named LOGIN_ENDPOINT; with org.json a null value drops its key rather than writing
 * null.
 */
package fi.oblenex.service.credential;

import org.json.JSONException;
import org.json.JSONObject;

public class UsernamePasswordCredential implements Credential {

    private final String username;
    private final String password;

    public UsernamePasswordCredential(String username, String password) {
        this.username = username;
        this.password = password;
    }

    @Override
    public String getEndpointName() {
        return "LOGIN_ENDPOINT";
    }

    @Override
    public JSONObject toRequest() throws JSONException {
        return new JSONObject().put("username", username).put("password", password);
    }
}
