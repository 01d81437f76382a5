// Stand-in for the access server client's verification result; the real library is not used here.
package org.jfrog.access.common.token;

import org.jfrog.access.token.JwtAccessToken;

public class TokenVerifyResult {

    private final boolean successful;
    private final JwtAccessToken accessToken;

    public TokenVerifyResult(boolean successful, JwtAccessToken accessToken) {
        this.successful = successful;
        this.accessToken = accessToken;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public JwtAccessToken getAccessToken() {
        return accessToken;
    }
}
