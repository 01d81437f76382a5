// Stand-in for the access server client's verified token; the real library is not used here.
package org.jfrog.access.token;

import java.util.List;

public class JwtAccessToken {

    private final List<String> scope;

    public JwtAccessToken(List<String> scope) {
        this.scope = scope;
    }

    public List<String> getScope() {
        return scope;
    }
}
