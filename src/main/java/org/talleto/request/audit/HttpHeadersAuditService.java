package org.talleto.request.audit;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;

/**
 * Records the names of a request's HTTP headers, never their values.
 */
@Slf4j
public class HttpHeadersAuditService {

    /**
     * Logs the request's header names as one INFO line.
     *
     * @param request the incoming HTTP request
     */
    public void recordHeaderNames(HttpServletRequest request) {
        // Only getHeaderNames is read, never getHeader, so values cannot reach the log; all names
        // go on one line.
        log.info("HTTP header names of {} {}: {}", request.getMethod(), request.getRequestURI(),
                Collections.list(request.getHeaderNames()));
    }
}
