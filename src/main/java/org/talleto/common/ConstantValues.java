package org.talleto.common;

/**
 * Settings read from system properties, each with a default.
 */
public enum ConstantValues {

    /** Whether request header names are recorded for audit. */
    httpHeadersAuditEnabled("talleto.http.headers.audit.enabled", "false"),
    /** Comma-separated User-Agent fragments of unsupported integrations, blocked by the inbound request guard. */
    inboundRequestGuardBlockedUserAgents("talleto.inbound.request.guard.blocked.user.agents", ""),
    /** Properties file of the reference access tokens that the access service holds. */
    accessTokensFile("talleto.access.tokens.file", "");

    private final String propertyName;
    private final String defaultValue;

    ConstantValues(String propertyName, String defaultValue) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    /**
     * Read on every call, so a property set at runtime applies at once; an unset property gives
     * the default.
     */
    public String getString() {
        return System.getProperty(propertyName, defaultValue);
    }

    /**
     * Only "true", in any letter case, gives true; anything else, including an empty value, gives
     * false.
     */
    public boolean getBoolean() {
        return Boolean.parseBoolean(getString());
    }
}
