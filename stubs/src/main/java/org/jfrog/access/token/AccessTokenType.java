// Stand-in for the access server client's token type; the real library is not used here.
package org.jfrog.access.token;

public enum AccessTokenType {
    JWT,
    REFERENCE_TOKEN
}
