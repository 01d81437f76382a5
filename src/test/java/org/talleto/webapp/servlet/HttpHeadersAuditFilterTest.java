/*
 * Runs HttpHeadersAuditFilter, initialized through the real WebappContextListener, under different
 * system-property settings. It checks three cases: a blocked User-Agent gets a 403 and never
 * reaches the chain; auditing logs header names without their values; and requests continue when
 * the guard throws, matches nothing or is unset, with auditing off.
 */
package org.talleto.webapp.servlet;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

class HttpHeadersAuditFilterTest {

    /**
     * Both names must match ConstantValues entries. Those are read from System properties on every
     * call, so a test can change them after init.
     */
    private static final String AUDIT_PROPERTY = "talleto.http.headers.audit.enabled";
    private static final String GUARD_PROPERTY = "talleto.inbound.request.guard.blocked.user.agents";

    private final HttpHeadersAuditFilter filter = new HttpHeadersAuditFilter();
    private final HttpServletResponse response = mock(HttpServletResponse.class);
    private final FilterChain chain = mock(FilterChain.class);

    /**
     * The tokens file property is left unset here, so the access service loads no tokens.
     * filter.init goes through DelayedFilterBase.init to initLater.
     */
    @BeforeEach
    void startWebapp() throws Exception {
        ServletContext servletContext = mock(ServletContext.class);
        new WebappContextListener().contextInitialized(new ServletContextEvent(servletContext));
        ArgumentCaptor<Object> context = ArgumentCaptor.forClass(Object.class);
        verify(servletContext).setAttribute(eq(RequestUtils.CONTEXT_ATTRIBUTE), context.capture());
        when(servletContext.getAttribute(RequestUtils.CONTEXT_ATTRIBUTE)).thenReturn(context.getValue());
        FilterConfig config = mock(FilterConfig.class);
        when(config.getServletContext()).thenReturn(servletContext);
        filter.init(config);
    }

    /**
     * This stops settings leaking into later tests, since ConstantValues reads them live.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty(AUDIT_PROPERTY);
        System.clearProperty(GUARD_PROPERTY);
    }

    @Test
    void guardBlocksUnsupportedIntegrationWith403() throws Exception {
        // Entries are trimmed and matched ignoring case, so "evilintegration/2.0" contains
        // "EvilIntegration" and is blocked.
        System.setProperty(GUARD_PROPERTY, "OtherTool, EvilIntegration");

        filter.doFilter(request("evilintegration/2.0"), response, chain);

        verify(response).sendError(HttpServletResponse.SC_FORBIDDEN, HttpHeadersAuditFilter.EULA_BLOCK_MESSAGE);
        verifyNoInteractions(chain);
    }

    @Test
    void auditRecordsHeaderNamesOnly() throws Exception {
        System.setProperty(AUDIT_PROPERTY, "true");
        HttpServletRequest request = request("curl/8.0");
        // Collections.enumeration can be walked only once, which suits a single filter call.
        when(request.getHeaderNames()).thenReturn(Collections.enumeration(List.of("User-Agent", "X-Custom")));
        when(request.getHeader("X-Custom")).thenReturn("secret-value");

        // The test expects the audit line on System.err, so it swaps the stream in and restores it
        // in finally, even if the filter throws.
        PrintStream stderr = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            filter.doFilter(request, response, chain);
        } finally {
            System.setErr(stderr);
        }

        // The bracketed form is List.toString of Collections.list over the header names.
        assertTrue(log.toString().contains("[User-Agent, X-Custom]"), log.toString());
        assertFalse(log.toString().contains("secret-value"));
        verify(chain).doFilter(request, response);
    }

    @Test
    void requestsGoOnWhenGuardFailsOrMatchesNothingAndAuditIsOff() throws Exception {
        // getHeader throws here, and the filter is still expected to pass the request on.
        HttpServletRequest failing = mock(HttpServletRequest.class);
        when(failing.getHeader("User-Agent")).thenThrow(new IllegalStateException("broken request"));
        // At this point the guard property is unset. The default "" splits to one empty entry,
        // which is skipped, so nothing matches.
        HttpServletRequest unsetGuard = request("EvilIntegration/2.0");
        filter.doFilter(failing, response, chain);
        filter.doFilter(unsetGuard, response, chain);
        // Now the guard is set, but "curl/8.0" does not contain "EvilIntegration".
        System.setProperty(GUARD_PROPERTY, "EvilIntegration");
        HttpServletRequest otherAgent = request("curl/8.0");
        filter.doFilter(otherAgent, response, chain);

        for (HttpServletRequest request : List.of(failing, unsetGuard, otherAgent)) {
            verify(chain).doFilter(request, response);
            // Audit defaults to "false", so header names should never be read.
            verify(request, never()).getHeaderNames();
        }
        verify(response, never()).sendError(anyInt(), anyString());
    }

    /**
     * Only User-Agent is stubbed; any other header returns null.
     */
    private static HttpServletRequest request(String userAgent) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("User-Agent")).thenReturn(userAgent);
        return request;
    }
}
