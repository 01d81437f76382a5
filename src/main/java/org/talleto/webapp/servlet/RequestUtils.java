package org.talleto.webapp.servlet;

import jakarta.servlet.ServletContext;

import org.talleto.api.context.ArtifactoryContext;

/**
 * Servlet helpers shared by the webapp's filters.
 */
public final class RequestUtils {

    /** The {@link ServletContext} attribute that holds the {@link ArtifactoryContext}. */
    public static final String CONTEXT_ATTRIBUTE = ArtifactoryContext.class.getName();

    private RequestUtils() {
    }

    /**
     * Returns the application context stored on the servlet context.
     *
     * @param servletContext the servlet context
     * @return the application context, or {@code null} when it is not set
     */
    public static ArtifactoryContext getArtifactoryContext(ServletContext servletContext) {
        // Null until WebappContextListener has stored the context; any other object stored under
        // this name fails the cast.
        return (ArtifactoryContext) servletContext.getAttribute(CONTEXT_ATTRIBUTE);
    }
}
