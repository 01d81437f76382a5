package org.talleto.webapp.servlet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.security.access.AccessService;
import org.jfrog.access.common.token.TokenVerifyResult;
import org.jfrog.access.token.AccessTokenType;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.common.ExceptionLogUtils;

/**
 * Embedded-token wrapper for the AI Editor Extensions paths: lets clients put an access token in the URL.
 *
 * <h2>Supported URL shapes</h2>
 * <ul>
 *     <li>Gallery: {@code .../aieditorextensions/{repoKey}/..._apis/public/gallery/{token}/...}</li>
 *     <li>REST API: {@code .../api/aieditorextensions/{repoKey}/{token}/...}</li>
 * </ul>
 *
 * <h2>Behavior</h2>
 * The repo key is the first segment after {@code /aieditorextensions/}. When the token segment is a
 * reference token that verifies successfully and has a scope containing the repo key, the request is
 * wrapped so downstream sees the URI without the token segment and {@code Authorization: Bearer {token}}.
 * Otherwise the request is passed on unchanged (standard auth continues).
 */
@Slf4j
public class GalleryPathTokenWrappingFilter implements Filter {

    private static final String GALLERY_PATH_PREFIX = "/_apis/public/gallery/";
    private static final String AI_EDITOR_EXTENSIONS_PATH_MARKER = "/aieditorextensions/";
    private static final String AI_EDITOR_EXTENSIONS_API_PREFIX = "/api/aieditorextensions/";

    /** First path segment after the AI Editor Extensions marker (the repo key). */
    private static final Pattern REPO_KEY_AFTER_AI_EDITOR_EXTENSIONS =
            Pattern.compile(Pattern.quote(AI_EDITOR_EXTENSIONS_PATH_MARKER) + "([^/]+)");
    /**
     * Group 1 is everything before the first API prefix (lazy), group 2 the repo key, group 3 the
     * token, group 4 the rest including its leading slash or empty. For
     * "/ctx/api/aieditorextensions/r1/TOK/a/b" that is "/ctx", "r1", "TOK", "/a/b".
     */
    private static final Pattern AI_EDITOR_EXTENSIONS_API_REPO_TOKEN_AND_REST =
            Pattern.compile(
                    "^(.*?)"
                            + Pattern.quote(AI_EDITOR_EXTENSIONS_API_PREFIX)
                            + "([^/]+)/([^/]+)(\\/?.*)$");

    /**
     * Group 1 is everything before the first gallery prefix, group 2 the candidate token, group 3
     * the rest. Group 3 either starts with "/" or is empty, because group 2 takes all non-slash
     * characters.
     */
    private static final Pattern GALLERY_PATH_WITH_FIRST_SEGMENT =
            Pattern.compile("^(.*?)" + Pattern.quote(GALLERY_PATH_PREFIX) + "([^/]+)(\\/?.*)$");

    /**
     * Wraps the incoming request for supported embedded-token shapes (see class Javadoc).
     *
     * @param request  the incoming HTTP request
     * @param response the HTTP response
     * @param chain    the next filter in the chain
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        // Only HTTP requests are expected here; any other ServletRequest fails this cast with a
        // ClassCastException.
        chain.doFilter(wrapGalleryPathBearer((HttpServletRequest) request), response);
    }

    /**
     * Returns either the original request or a wrapped one with the embedded token stripped from the
     * path and surfaced as {@code Authorization: Bearer}.
     *
     * @param request the incoming HTTP request
     * @return the request to hand to the downstream filter chain
     */
    public static HttpServletRequest wrapGalleryPathBearer(HttpServletRequest request) {
        String requestUri = request.getRequestURI();
        // A cheap substring check keeps every other request away from the regexes and the Access
        // calls.
        if (!requestUri.contains(AI_EDITOR_EXTENSIONS_PATH_MARKER)) {
            return request;
        }
        // Null when no usable segment follows the marker. A null key makes every token check below
        // fail, so the request passes on unchanged.
        String repoKey = repoKeySegmentAfterAiEditorExtensions(requestUri);
        Matcher galleryPath = GALLERY_PATH_WITH_FIRST_SEGMENT.matcher(requestUri);
        // If the gallery segment is not an acceptable token, the API shape is still tried on the
        // same URI before giving up.
        if (galleryPath.matches()) {
            String candidateToken = galleryPath.group(2);
            if (isEmbeddableAccessCredential(request, candidateToken, repoKey)) {
                // "/ctx/aieditorextensions/r1/_apis/public/gallery/TOK/items" becomes
                // "/ctx/aieditorextensions/r1/_apis/public/gallery/items".
                String sanitizedUri = requestUriWithoutFirstGallerySegment(galleryPath);
                log.debug("Gallery path-token: sanitizedUri={}", sanitizedUri);
                return buildWrappedRequest(request, sanitizedUri, "Bearer " + candidateToken);
            }
        }
        Matcher apiExtensionsPath = AI_EDITOR_EXTENSIONS_API_REPO_TOKEN_AND_REST.matcher(requestUri);
        if (apiExtensionsPath.matches()) {
            String candidateToken = apiExtensionsPath.group(3);
            if (isEmbeddableAccessCredential(request, candidateToken, repoKey)) {
                String sanitizedUri = requestUriWithoutEmbeddedApiExtensionsToken(apiExtensionsPath);
                log.debug("AI Editor Extensions API path-token: sanitizedUri={}", sanitizedUri);
                return buildWrappedRequest(request, sanitizedUri, "Bearer " + candidateToken);
            }
        }
        return request;
    }

    /**
     * Produces the request URI with the first segment after the gallery marker removed, preserving
     * any deeper path.
     *
     * @param galleryPath matcher from {@link #GALLERY_PATH_WITH_FIRST_SEGMENT}
     * @return the sanitized URI
     */
    private static String requestUriWithoutFirstGallerySegment(Matcher galleryPath) {
        String prefix = galleryPath.group(1);
        // The prefix constant already ends in "/", so one leading slash is dropped to avoid "//".
        // With nothing after the token, the URI ends in "gallery/".
        String rest = StringUtils.removeStart(galleryPath.group(3), "/");
        return prefix + GALLERY_PATH_PREFIX + rest;
    }

    /**
     * Strips the token segment from an API path so the downstream URI matches the same servlet mapping
     * without the embedded access token.
     *
     * @param apiPath matcher from {@link #AI_EDITOR_EXTENSIONS_API_REPO_TOKEN_AND_REST}
     * @return request URI without the token segment
     */
    private static String requestUriWithoutEmbeddedApiExtensionsToken(Matcher apiPath) {
        String prefix = apiPath.group(1);
        String repoKey = apiPath.group(2);
        String rest = StringUtils.removeStart(apiPath.group(4), "/");
        // "/ctx/api/aieditorextensions/r1/TOK/a/b" becomes "/ctx/api/aieditorextensions/r1/a/b".
        // With no rest it becomes ".../r1/".
        return prefix + AI_EDITOR_EXTENSIONS_API_PREFIX + repoKey + "/" + rest;
    }

    /**
     * Extracts the repo key segment that immediately follows {@code /aieditorextensions/} in
     * the given request URI, using {@link #REPO_KEY_AFTER_AI_EDITOR_EXTENSIONS}.
     *
     * @param requestUri the full request URI
     * @return the repo key, or {@code null} if it cannot be derived
     */
    private static String repoKeySegmentAfterAiEditorExtensions(String requestUri) {
        Matcher repoNameMatch = REPO_KEY_AFTER_AI_EDITOR_EXTENSIONS.matcher(requestUri);
        // find() takes the first occurrence of the marker anywhere in the URI.
        if (!repoNameMatch.find()) {
            return null;
        }
        String repoKey = repoNameMatch.group(1);
        return StringUtils.isBlank(repoKey) ? null : repoKey;
    }

    /**
     * Returns {@code true} iff the token is a single path segment that is a reference token, verifies
     * successfully and has a scope targeting {@code repoKey}.
     *
     * @param request  the incoming HTTP request (used to reach the {@link AccessService})
     * @param tokenValue the candidate token string
     * @param repoKey  the repo key this request is targeting
     * @return {@code true} when this request should be path-token wrapped
     */
    private static boolean isEmbeddableAccessCredential(HttpServletRequest request, String tokenValue, String repoKey) {
        // These input checks run before any Access call, so malformed segments cost no token
        // lookup.
        if (StringUtils.isBlank(tokenValue) || tokenValue.contains("/") || tokenValue.contains("\\") || StringUtils.isBlank(repoKey)) {
            return false;
        }
        AccessService accessService = getAccessService(request);
        // Without an AccessService the request is not wrapped and standard authentication handles
        // it.
        if (accessService == null) {
            log.debug("Path-token wrap skipped: no ArtifactoryContext on ServletContext");
            return false;
        }
        return isAccessTokenForRepo(accessService, tokenValue, repoKey);
    }

    /**
     * Runs the success chain: reference token type, verify against Access, then check the token's
     * scope targets {@code repoKey}.
     *
     * @param accessService the access service used for token validation and verification
     * @param tokenValue the candidate token string
     * @param repoKey  the repo key this request is targeting
     * @return {@code true} when all checks pass
     */
    private static boolean isAccessTokenForRepo(AccessService accessService, String tokenValue, String repoKey) {
        try {
            // The order matters. Only reference tokens qualify, the type probe comes before full
            // verification, and claims are read only from a verified token.
            if (!isReferenceToken(accessService, tokenValue)) {
                return false;
            }
            TokenVerifyResult verifyResult = accessService.verifyAndGetResult(tokenValue);
            if (!isVerifiedSuccessfully(verifyResult)) {
                return false;
            }
            JwtAccessToken accessToken = verifyResult.getAccessToken();
            if (accessToken == null) {
                return false;
            }
            return hasArtifactScopeForRepo(accessToken, repoKey);
        } catch (RuntimeException e) {
            ExceptionLogUtils.debugOrWarn(log, "Gallery path segment could not be parsed as an access token", e);
            return false;
        }
    }

    /**
     * Returns {@code true} iff the token string is classified by Access as a reference token.
     *
     * @param accessService the access service used to probe the token type
     * @param tokenValue the candidate token string
     * @return {@code true} when the token is recognized as a reference token
     */
    private static boolean isReferenceToken(AccessService accessService, String tokenValue) {
        boolean isReference = accessService.getAccessTokenType(tokenValue) == AccessTokenType.REFERENCE_TOKEN;
        if (!isReference) {
            log.debug("Gallery path segment is not a valid access token; skipping path-token wrap.");
        }
        return isReference;
    }

    /**
     * Returns {@code true} iff the verification result exists and was successful.
     *
     * @param result the verification result from {@link AccessService#verifyAndGetResult(String)}
     * @return {@code true} when {@code result} is non-null and reports success
     */
    private static boolean isVerifiedSuccessfully(TokenVerifyResult result) {
        return result != null && result.isSuccessful();
    }

    /**
     * Returns {@code true} iff the verified token has a scope targeting {@code repoKey}.
     *
     * @param token  the verified token
     * @param repoKey  the repo key this request is targeting
     * @return {@code true} when one of the token's scopes contains the repo key
     */
    private static boolean hasArtifactScopeForRepo(JwtAccessToken token, String repoKey) {
        // One matching scope is enough to wrap.
        boolean hasScope = token.getScope().stream()
                .anyMatch(scope -> artifactScopeTargetsRepo(scope, repoKey));
        if (!hasScope) {
            log.warn("Gallery path access token has no artifact scope for repo '{}'; skipping path-token wrap.",
                    repoKey);
        }
        return hasScope;
    }

    /**
     * Returns {@code true} iff both scope and repo key are non-blank and the scope contains the
     * repo key. Used for a coarse per-repo scope match.
     *
     * @param scope the scope string
     * @param repoKey the repo key to match
     * @return {@code true} when the scope targets the repo key
     */
    private static boolean artifactScopeTargetsRepo(String scope, String repoKey) {
        // This is a plain substring test: a scope containing "libs-r1" also matches repo key "r1".
        return StringUtils.isNotBlank(scope) && StringUtils.isNotBlank(repoKey) && scope.contains(repoKey);
    }

    /**
     * Resolves {@link AccessService} from the per-request servlet context.
     *
     * @param request the incoming HTTP request
     * @return the access service, or {@code null} when the context is unavailable
     */
    private static AccessService getAccessService(HttpServletRequest request) {
        ServletContext servletContext = request.getServletContext();
        if (servletContext == null) {
            return null;
        }
        ArtifactoryContext artifactoryContext = RequestUtils.getArtifactoryContext(servletContext);
        return artifactoryContext != null ? artifactoryContext.beanForType(AccessService.class) : null;
    }

    /**
     * Builds a {@link HttpServletRequestWrapper} that exposes the sanitized URI (path/servlet/path-info)
     * and injects/overrides the {@code Authorization} header with the extracted bearer value.
     *
     * @param originalRequest      the incoming request
     * @param sanitizedRequestUri  the URI with the embedded token stripped out
     * @param authorizationHeaderValue the {@code Authorization} header value (e.g.
     *                             {@code "Bearer {token}"}) to surface
     * @return the wrapped request
     */
    private static HttpServletRequest buildWrappedRequest(HttpServletRequest originalRequest,
            String sanitizedRequestUri, String authorizationHeaderValue) {
        // A null context or servlet path becomes "" so that concatenation and the length
        // arithmetic below stay valid.
        String contextPath = StringUtils.defaultString(originalRequest.getContextPath());
        String originalServletPath = StringUtils.defaultString(originalRequest.getServletPath());
        String contextAndServletPath = contextPath + originalServletPath;

        String wrappedServletPath;
        String wrappedPathInfo;
        // If the sanitized URI still sits under the original servlet mapping, keep it and treat
        // the remainder as path info. Example: context "/ctx", servlet "/api", URI "/ctx/api/x/y"
        // gives path info "/x/y". An empty remainder becomes null, as the servlet API reports no
        // path info.
        if (sanitizedRequestUri.startsWith(contextAndServletPath)) {
            wrappedServletPath = originalServletPath;
            String remainingPath = sanitizedRequestUri.substring(contextAndServletPath.length());
            wrappedPathInfo = remainingPath.isEmpty() ? null : remainingPath;
        } else {
            // Otherwise the first segment after the context becomes the servlet path.
            // "/ctx/aieditorextensions/r1/x" gives "/aieditorextensions" and "/r1/x". Searching
            // from index 1 skips the leading slash. -1 means a single segment, which becomes the
            // whole servlet path.
            String pathAfterContext = sanitizedRequestUri.substring(contextPath.length());
            int firstSlashAfterMount = pathAfterContext.indexOf('/', 1);
            if (firstSlashAfterMount <= 0) {
                wrappedServletPath = pathAfterContext;
                wrappedPathInfo = null;
            } else {
                wrappedServletPath = pathAfterContext.substring(0, firstSlashAfterMount);
                String remainingPath = pathAfterContext.substring(firstSlashAfterMount);
                wrappedPathInfo = remainingPath.isEmpty() ? null : remainingPath;
            }
        }

        // Only the URI, servlet path, path info and Authorization header are replaced. Everything
        // else delegates to the original request.
        return new HttpServletRequestWrapper(originalRequest) {
            @Override
            public String getRequestURI() {
                return sanitizedRequestUri;
            }

            @Override
            public String getServletPath() {
                return wrappedServletPath;
            }

            @Override
            public String getPathInfo() {
                return wrappedPathInfo;
            }

            @Override
            public String getHeader(String name) {
                // Header names are matched case-insensitively. The derived bearer value replaces
                // any Authorization header the client sent.
                if ("Authorization".equalsIgnoreCase(name)) {
                    return authorizationHeaderValue;
                }
                return super.getHeader(name);
            }

            @Override
            public Enumeration<String> getHeaders(String name) {
                if ("Authorization".equalsIgnoreCase(name)) {
                    // Exactly one value is returned, even if the client sent several Authorization
                    // headers.
                    return Collections.enumeration(Collections.singletonList(authorizationHeaderValue));
                }
                return super.getHeaders(name);
            }

            @Override
            public Enumeration<String> getHeaderNames() {
                // The name is added only when absent, so it never appears twice.
                List<String> headerNames = new ArrayList<>(Collections.list(super.getHeaderNames()));
                if (headerNames.stream().noneMatch(headerName -> "Authorization".equalsIgnoreCase(headerName))) {
                    headerNames.add("Authorization");
                }
                return Collections.enumeration(headerNames);
            }
        };
    }
}
