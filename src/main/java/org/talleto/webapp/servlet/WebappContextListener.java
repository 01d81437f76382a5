/*
 * Creates one access service, one header-audit service and one inbound-guard service when the
 * servlet context starts, and stores an ArtifactoryContext serving them under
 * RequestUtils.CONTEXT_ATTRIBUTE, where filters read it back.
 */
package org.talleto.webapp.servlet;

import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;

import java.util.Map;

import org.talleto.api.context.ArtifactoryContext;
import org.talleto.request.audit.HttpHeadersAuditService;
import org.talleto.request.guard.InboundRequestGuardService;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.TokenFileAccessService;

/**
 * Creates the services the filters look up and puts the context holding them on the servlet context.
 */
public class WebappContextListener implements ServletContextListener {

    @Override
    public void contextInitialized(ServletContextEvent event) {
        // These instances are built once and shared by all requests; the access service reads its
        // tokens file here, so that property must already be set.
        Map<Class<?>, Object> beans = Map.of(
                AccessService.class, new TokenFileAccessService(),
                HttpHeadersAuditService.class, new HttpHeadersAuditService(),
                InboundRequestGuardService.class, new InboundRequestGuardService());
        ArtifactoryContext context = new ArtifactoryContext() {
            @Override
            public <T> T beanForType(Class<T> type) {
                // Lookup is by exact key, so beanForType(TokenFileAccessService.class) gives null;
                // casting null stays null, which matches the interface's contract.
                return type.cast(beans.get(type));
            }
        };
        event.getServletContext().setAttribute(RequestUtils.CONTEXT_ATTRIBUTE, context);
    }
}
