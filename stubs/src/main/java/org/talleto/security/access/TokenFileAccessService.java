// Stand-in for the access server (a token service, not rebuilt here): it holds the reference tokens
// listed in the properties file that ConstantValues.accessTokensFile names, one line a token:
// token=scope scope ...
package org.talleto.security.access;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.jfrog.access.common.token.TokenVerifyResult;
import org.jfrog.access.token.AccessTokenType;
import org.jfrog.access.token.JwtAccessToken;
import org.talleto.common.ConstantValues;

public class TokenFileAccessService implements AccessService {

    private final Properties tokens = new Properties();

    public TokenFileAccessService() {
        String tokensFile = ConstantValues.accessTokensFile.getString();
        if (StringUtils.isNotBlank(tokensFile)) {
            try (Reader reader = Files.newBufferedReader(Path.of(tokensFile))) {
                tokens.load(reader);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read access tokens file " + tokensFile, e);
            }
        }
    }

    @Override
    public AccessTokenType getAccessTokenType(String tokenValue) {
        return tokenValue.split("\\.", -1).length == 3 ? AccessTokenType.JWT : AccessTokenType.REFERENCE_TOKEN;
    }

    @Override
    public TokenVerifyResult verifyAndGetResult(String tokenValue) {
        String scopes = tokens.getProperty(tokenValue);
        if (scopes == null) {
            return new TokenVerifyResult(false, null);
        }
        return new TokenVerifyResult(true, new JwtAccessToken(Arrays.asList(StringUtils.split(scopes))));
    }
}
