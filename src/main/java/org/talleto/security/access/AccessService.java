package org.talleto.security.access;

import org.jfrog.access.common.token.TokenVerifyResult;
import org.jfrog.access.token.AccessTokenType;

/**
 * Classifies and verifies access tokens against the access server.
 */
public interface AccessService {

    /**
     * WebappContextListener registers TokenFileAccessService as the implementation filters get for
     * this type.
     */
    AccessTokenType getAccessTokenType(String tokenValue);

    TokenVerifyResult verifyAndGetResult(String tokenValue);
}
