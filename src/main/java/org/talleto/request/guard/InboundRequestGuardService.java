package org.talleto.request.guard;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.ConstantValues;

/**
 * Decides whether a request is channeled through an unsupported integration.
 */
public class InboundRequestGuardService {

    /**
     * Returns {@code true} when the request's {@code User-Agent} contains, ignoring case, one of the
     * entries of {@link ConstantValues#inboundRequestGuardBlockedUserAgents}.
     *
     * @param request the incoming HTTP request
     * @return {@code true} when the request should be blocked
     */
    public boolean shouldBlock(HttpServletRequest request) {
        // A missing header gives null, which containsIgnoreCase never matches, so such requests
        // pass.
        String userAgent = request.getHeader("User-Agent");
        // Read per request; entries are trimmed, and the empty default splits to one empty entry,
        // which the check below skips.
        return Arrays.stream(ConstantValues.inboundRequestGuardBlockedUserAgents.getString().split(","))
                .map(String::trim)
                .anyMatch(entry -> !entry.isEmpty() && StringUtils.containsIgnoreCase(userAgent, entry));
    }
}
