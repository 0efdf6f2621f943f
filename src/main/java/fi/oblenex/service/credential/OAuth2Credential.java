/*
 * Builds the OAuth2 login body: domain and token are fixed at construction, three optional values
 * may be added through setters, and toRequest turns the current state into JSON.
 */
package fi.oblenex.service.credential;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth2 token of an outside authentication domain. The optional fields are left out of
 * the request while null.
 */
public class OAuth2Credential implements Credential {

    private final String domain;
    private final String token;
    private String refreshToken = null;
    private String grantType = null;
    private String redirectUri = null;

    public OAuth2Credential(String domain, String token) {
        this.domain = domain;
        this.token = token;
    }

    /**
     * Each setter returns this so optional values chain, e.g. new OAuth2Credential(d,
     * t).setGrantType(g).setRedirectUri(u); calling one again overwrites the earlier value.
     */
    public OAuth2Credential setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
        return this;
    }

    public OAuth2Credential setGrantType(String grantType) {
        this.grantType = grantType;
        return this;
    }

    public OAuth2Credential setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
        return this;
    }

    @Override
    public String getEndpointName() {
        return "OAUTH2_LOGIN_ENDPOINT";
    }

    @Override
    public JSONObject toRequest() throws JSONException {
        // The token is sent under the key authToken; domain and token go through the same put as
        // the optional values, so a null one is dropped too.
        return new JSONObject().put("domain", domain).put("authToken", token)
                .put("refreshToken", refreshToken).put("grantType", grantType).put("redirectUri", redirectUri);
    }
}
