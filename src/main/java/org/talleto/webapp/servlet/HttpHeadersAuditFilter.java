/*
 * Servlet filter that first asks the inbound guard service whether to block each HTTP request,
 * sending a 403 and stopping the chain when it does, and then, if header auditing is switched on,
 * records the request's header names before passing it on. Both service beans are looked up once
 * in initLater, and doFilter relies on them being set there. Exceptions from either service call
 * are logged at debug and let the request continue.
 */
package org.talleto.webapp.servlet;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.common.ConstantValues;
import org.talleto.request.audit.HttpHeadersAuditService;
import org.talleto.request.guard.InboundRequestGuardService;

/**
 * Dispatches every incoming HTTP request through two cross-cutting concerns:
 * <ol>
 *   <li><b>Inbound request guard</b> — when the guard decides to block the request, short-circuits
 *       with a 403 and {@link #EULA_BLOCK_MESSAGE}. A failing guard check lets the request through.</li>
 *   <li><b>HTTP header name capture</b> — when HTTP header auditing is enabled, records the request's
 *       HTTP header names.</li>
 * </ol>
 */
@Slf4j
public class HttpHeadersAuditFilter extends DelayedFilterBase {

    static final String EULA_BLOCK_MESSAGE =
            "The request was blocked because it is being channeled through an unsupported integration. "
            + "Contact JFrog support for further discussion.";

    private HttpHeadersAuditService httpHeadersAuditService;
    private InboundRequestGuardService inboundRequestGuardService;

    @Override
    public void initLater(FilterConfig config) throws ServletException {
        // There is no null check on the context, so this assumes an ArtifactoryContext is
        // registered on the servlet context.
        ArtifactoryContext context = RequestUtils.getArtifactoryContext(config.getServletContext());
        httpHeadersAuditService = context.beanForType(HttpHeadersAuditService.class);
        inboundRequestGuardService = context.beanForType(InboundRequestGuardService.class);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException {
        // The guard runs only when both request and response are HTTP types; other pairs skip it.
        // Returning here without calling the chain means nothing downstream sees a blocked
        // request.
        if (request instanceof HttpServletRequest httpRequest
                && response instanceof HttpServletResponse httpResponse
                && rejectIfGuardBlocks(httpRequest, httpResponse)) {
            return;
        }
        // The flag is read on every request, and the catch keeps an audit failure from failing the
        // request itself.
        if (ConstantValues.httpHeadersAuditEnabled.getBoolean() && request instanceof HttpServletRequest httpRequest) {
            try {
                httpHeadersAuditService.recordHeaderNames(httpRequest);
            } catch (Exception e) {
                log.debug("Failed to record HTTP headers for audit", e);
            }
        }
        chain.doFilter(request, response);
    }

    private boolean rejectIfGuardBlocks(HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        boolean block;
        try {
            block = inboundRequestGuardService.shouldBlock(request);
        } catch (Exception e) {
            log.debug("Inbound request guard check failed; allowing request through", e);
            return false;
        }
        if (!block) {
            return false;
        }
        // sendError commits the 403 response, and returning true tells doFilter to skip the rest
        // of the chain.
        response.sendError(HttpServletResponse.SC_FORBIDDEN, EULA_BLOCK_MESSAGE);
        return true;
    }
}
