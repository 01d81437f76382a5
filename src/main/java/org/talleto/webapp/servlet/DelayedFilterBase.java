package org.talleto.webapp.servlet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;

/**
 * Base for filters that look up their services once the application context is on the servlet context.
 */
public abstract class DelayedFilterBase implements Filter {

    @Override
    public void init(FilterConfig config) throws ServletException {
        // Runs at once, so the context attribute must already be set before init, as a
        // ServletContextListener does in contextInitialized.
        initLater(config);
    }

    /**
     * Initializes the filter from its config, with the application context available.
     *
     * @param config the filter config
     * @throws ServletException when the filter cannot be initialized
     */
    public abstract void initLater(FilterConfig config) throws ServletException;
}
