/*
 * Builds checked login credentials for the Oblenex service. A Builder collects fields for one of
 * two credential types, then build checks that type's required fields, wraps them in a
 * username/password or OAuth2 credential object, and returns it in a holder with no setters. Code
 * in the same package reads the wrapped object back through getCredential.
 */
package fi.oblenex.service;

import fi.oblenex.service.credential.Credential;
import fi.oblenex.service.credential.OAuth2Credential;
import fi.oblenex.service.credential.UsernamePasswordCredential;

public final class OblenexCredential {
    /**
     * Username and Password<br>
     */
    public static final int TYPE_USERNAME_PASSWORD = 1;
    /**
     * Selects the OAuth2 path in Builder, which requires an authentication domain and token.
     */
    public static final int TYPE_OAUTH2_AUTH_TOKEN = 2;

    private int type = 0;
    private Credential credential = null;

    protected Credential getCredential() {
        return credential;
    }

    private OblenexCredential(int type, Credential credential) {
        this.type = type;
        this.credential = credential;
    }

    public final static class Builder {

        private int type = 0;
        private String username = null;
        private String password = null;
        private String authenticationDomain = null;
        private String authenticationToken = null;
        private String refreshToken = null;
        private String grantType = null;
        private String redirectUri = null;

        /**
         * The type is fixed here, and fields set for the other type are kept but ignored by build.
         */
        public Builder(int type) {
            this.type = type;
        }

        /**
         * Checks run in field order and stop at the first null, so a username/password builder
         * with neither field set fails with "Username is null". Empty strings pass, since only
         * null is tested.
         */
        public OblenexCredential build() throws OblenexException {
            Credential credential = null;

            switch (type) {
                case TYPE_USERNAME_PASSWORD:
                    if (username == null) {
                        throw new OblenexException("Username is null");
                    }

                    if (password == null) {
                        throw new OblenexException("Password is null");
                    }

                    credential = new UsernamePasswordCredential(username, password);
                    break;
                case TYPE_OAUTH2_AUTH_TOKEN:
                    if (authenticationDomain == null) {
                        throw new OblenexException("Authentication domain is null");
                    }

                    if (authenticationToken == null) {
                        throw new OblenexException("Authentication token is null");
                    }

                    // Refresh token, grant type and redirect URI are optional and are passed
                    // through even when null. The value returned by the last setter in the chain
                    // is what gets stored.
                    credential = new OAuth2Credential(authenticationDomain, authenticationToken).setRefreshToken(refreshToken).setGrantType(grantType).setRedirectUri(redirectUri);
                    break;
                default:
                    // Any other type, including the default 0 or a 3, fails here, so an unknown
                    // type is rejected at build time and not in the constructor.
                    throw new OblenexException("Unknown credential type: " + type);
            }

            return new OblenexCredential(type, credential);
        }

        public Builder setAuthenticationDomain(String authenticationDomain) {
            this.authenticationDomain = authenticationDomain;
            return this;
        }

        public Builder setAuthenticationToken(String authenticationToken) {
            this.authenticationToken = authenticationToken;
            return this;
        }

        public Builder setGrantType(String grantType) {
            this.grantType = grantType;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder setRedirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder setRefreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public Builder setUsername(String username) {
            this.username = username;
            return this;
        }
    }
}
