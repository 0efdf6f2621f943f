package fi.oblenex.service.credential;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login credential: the body it sends and the endpoint that takes it.
 */
public interface Credential {

    String getEndpointName();

    JSONObject toRequest() throws JSONException;
}
