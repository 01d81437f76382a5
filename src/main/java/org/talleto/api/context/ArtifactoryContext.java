package org.talleto.api.context;

/**
 * The application context through which servlet components look up the services they use.
 */
public interface ArtifactoryContext {

    /**
     * Returns the service registered for the given type.
     *
     * @param type the service type
     * @return the service, or {@code null} when none is registered
     */
    <T> T beanForType(Class<T> type);
}
