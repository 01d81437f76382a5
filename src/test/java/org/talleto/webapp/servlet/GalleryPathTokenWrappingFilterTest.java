/*
 * Drives GalleryPathTokenWrappingFilter with mocked requests against the real
 * WebappContextListener and a temporary tokens file, then inspects the request the filter hands to
 * the chain. A token accepted from the gallery or API path should be removed from the URI, servlet
 * path and path info and turned into a Bearer header. Refused tokens, or a missing context, should
 * leave the original request object untouched.
 */
package org.talleto.webapp.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

class GalleryPathTokenWrappingFilterTest {

    /**
     * This must match the property name of ConstantValues.accessTokensFile, or the access service
     * loads no tokens.
     */
    private static final String TOKENS_FILE_PROPERTY = "talleto.access.tokens.file";
    /**
     * The prefix includes the "/ctx" context path; because request() stubs "/api" as the servlet
     * path, path info is expected to be the rest after "/ctx/api".
     */
    private static final String API = "/ctx/api/aieditorextensions/vsx-remote/";

    private final ServletContext servletContext = mock(ServletContext.class);
    private final GalleryPathTokenWrappingFilter filter = new GalleryPathTokenWrappingFilter();

    @BeforeEach
    void startWebapp(@TempDir Path dir) throws Exception {
        // Only scoped-ref carries both "applied-permissions/user" and a vsx-remote scope.
        // unscoped-ref names another repository. jwt.shaped.token has three dot-separated parts,
        // so getAccessTokenType calls it a JWT.
        Path tokens = Files.writeString(dir.resolve("tokens.properties"),
                "scoped-ref=applied-permissions/user artifact:vsx-remote:r\nunscoped-ref=artifact:other-repo:r\n"
                        + "jwt.shaped.token=artifact:vsx-remote:r\n");
        // This is set before contextInitialized because TokenFileAccessService reads the file in
        // its constructor.
        System.setProperty(TOKENS_FILE_PROPERTY, tokens.toString());
        new WebappContextListener().contextInitialized(new ServletContextEvent(servletContext));
        // The listener's context is captured and returned from getAttribute, so the filter finds
        // it through request.getServletContext().
        ArgumentCaptor<Object> context = ArgumentCaptor.forClass(Object.class);
        verify(servletContext).setAttribute(eq(RequestUtils.CONTEXT_ATTRIBUTE), context.capture());
        when(servletContext.getAttribute(RequestUtils.CONTEXT_ATTRIBUTE)).thenReturn(context.getValue());
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty(TOKENS_FILE_PROPERTY);
    }

    @Test
    void galleryPathTokenBecomesBearer() throws Exception {
        // The token segment right after "gallery/" is expected to be dropped. Path info is then
        // the new URI minus "/ctx" and "/api":
        // "/aieditorextensions/vsx-remote/_apis/public/gallery/vscode/ext/1.0".
        HttpServletRequest downstream = filter(request(API + "_apis/public/gallery/scoped-ref/vscode/ext/1.0"));

        assertEquals(API + "_apis/public/gallery/vscode/ext/1.0", downstream.getRequestURI());
        assertEquals("/api", downstream.getServletPath());
        assertEquals("/aieditorextensions/vsx-remote/_apis/public/gallery/vscode/ext/1.0", downstream.getPathInfo());
        assertEquals("Bearer scoped-ref", downstream.getHeader("Authorization"));
    }

    @Test
    void apiPathTokenBecomesBearer() throws Exception {
        // Here the token is the first segment after the repository path, with no gallery prefix.
        HttpServletRequest downstream = filter(request(API + "scoped-ref/some/file.vsix"));

        assertEquals(API + "some/file.vsix", downstream.getRequestURI());
        assertEquals("/api", downstream.getServletPath());
        assertEquals("/aieditorextensions/vsx-remote/some/file.vsix", downstream.getPathInfo());
        assertEquals("Bearer scoped-ref", downstream.getHeader("Authorization"));
    }

    @Test
    void refusedTokensLeaveTheRequestUnchanged() throws Exception {
        // Each token is refused for a different reason: a scope without the user permission and
        // repository, a JWT-shaped value, and a value missing from the tokens file.
        for (String token : new String[] {"unscoped-ref", "jwt.shaped.token", "unknown-ref"}) {
            HttpServletRequest request = request(API + "_apis/public/gallery/" + token + "/vscode");
            assertEquals(request, filter(request), token);
        }
        // With no context on the servlet context, even a token that would be accepted must pass
        // through unchanged.
        when(servletContext.getAttribute(RequestUtils.CONTEXT_ATTRIBUTE)).thenReturn(null);
        HttpServletRequest withoutContext = request(API + "scoped-ref/some/file.vsix");
        assertEquals(withoutContext, filter(withoutContext));
    }

    /**
     * Only the URI, context path, servlet path and servlet context are stubbed; other getters
     * return Mockito defaults such as null.
     */
    private HttpServletRequest request(String uri) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getContextPath()).thenReturn("/ctx");
        when(request.getServletPath()).thenReturn("/api");
        when(request.getServletContext()).thenReturn(servletContext);
        return request;
    }

    /**
     * verify() demands exactly one chain call, so the filter must forward each request once; the
     * method returns whatever the chain received.
     */
    private HttpServletRequest filter(HttpServletRequest request) throws Exception {
        FilterChain chain = mock(FilterChain.class);
        filter.doFilter(request, mock(ServletResponse.class), chain);
        ArgumentCaptor<ServletRequest> downstream = ArgumentCaptor.forClass(ServletRequest.class);
        verify(chain).doFilter(downstream.capture(), any());
        return (HttpServletRequest) downstream.getValue();
    }
}
