/*
 * Servlet filter that runs first and lets a request through only when its Bearer token is reported
 * active by the configured OAuth introspection endpoint. A missing or non-Bearer header gets 401.
 * The last accepted header is cached for about 10 seconds and skips introspection. Headers already
 * rejected are remembered for at least a minute and get 403 without a remote call. Otherwise the
 * value after the space is Base64-decoded and posted as the form field "token": an active result
 * passes, an inactive one gets 401 with invalid_token, and transport failures give 500. The two
 * maps are shared across request threads and the scheduler.
 */
package ee.belbevia.dogis6.content.oauth;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang3.StringUtils;
import org.owasp.encoder.Encode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.Ordered;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@ConditionalOnExpression("'${application.oauth.introspect.url:}'!=''")
public class OAuthAuthorizeFilter extends OncePerRequestFilter implements Ordered {

    protected final RestTemplate restTemplate;
    protected final URI uri;
    protected final TaskScheduler taskScheduler;
    /**
     * Holds at most one header value. "" means empty, because an accepted header always starts
     * with "Bearer ".
     */
    protected final AtomicReference<String> cache = new AtomicReference<>("");
    /**
     * Maps each rejected header value to the epoch millisecond after which the cleaner may drop
     * it.
     */
    protected final Map<String, Long> invalidTokens = new ConcurrentHashMap<>();

    protected OAuthAuthorizeFilter(
            @Autowired(required = false) RestTemplate restTemplate,
            @Value("${application.oauth.introspect.url}") String url,
            TaskScheduler taskScheduler
    ) {
        // Falls back to a plain RestTemplate when no RestTemplate bean exists.
        this.restTemplate = restTemplate == null ? new RestTemplate() : restTemplate;
        this.taskScheduler = taskScheduler;
        // Parsed once; normalize collapses "." and ".." segments. A malformed URL fails bean
        // creation.
        this.uri = URI.create(url).normalize();
        logger.info("Authorization initiated");
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    protected void doFilterInternal(
            HttpServletRequest request,
            HttpServletResponse response,
            FilterChain filterChain
    ) throws ServletException, IOException {

        String bearer = request.getHeader(HttpHeaders.AUTHORIZATION);
        if (StringUtils.isBlank(bearer) || !bearer.startsWith("Bearer ")) {
            logger.info("Not authenticated");
            response.setHeader(HttpHeaders.WWW_AUTHENTICATE, "Bearer realm=\"dogis6-proxy\"");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        // Only one header is cached, so accepting a different token replaces it. Every scheduled
        // reset clears whatever is cached at that moment, including a newer token.
        if (Objects.equals(cache.get(), bearer)) {
            filterChain.doFilter(request, response);
            return;
        }

        if (invalidTokens.containsKey(bearer)) {
            // Re-adding pushes the expiry a full minute past this attempt, so a header retried at
            // least once a minute stays blocked.
            addInvalidToken(bearer);
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        String token;
        try {
            // Decodes the text after the first space, so "Bearer x" uses "x". Invalid Base64
            // throws IllegalArgumentException and lands in the catch below. Non-ASCII bytes become
            // replacement characters.
            token = new String(
                    Base64.getDecoder().decode(
                            bearer.substring(bearer.indexOf(' ') + 1)
                                    .getBytes(StandardCharsets.US_ASCII)
                    ),
                    StandardCharsets.US_ASCII
            );
            // "Bearer " followed by nothing decodes to an empty string. It is treated like a
            // malformed value.
            if (StringUtils.isBlank(token)) {
                addInvalidToken(bearer);
                throw new RuntimeException();
            }
        } catch (Exception e) {
            addInvalidToken(bearer);
            // The raw header is HTML-encoded before it is logged.
            logger.info(String.format("Invalid header value '%s'", Encode.forHtmlContent(bearer)));
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            return;
        }

        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED_VALUE);

        // The token is URL-encoded because it is sent as an application/x-www-form-urlencoded
        // body.
        HttpEntity<String> ent = new HttpEntity<>(
                "token=" + URLEncoder.encode(token, StandardCharsets.UTF_8),
                headers);
        OAuthResponse status;
        try {
            ResponseEntity<OAuthResponse> oauthResponse = restTemplate.exchange(
                    uri,
                    HttpMethod.POST,
                    ent,
                    OAuthResponse.class
            );
            // Any status other than 200, such as 204, is turned into a RestClientException so it
            // is handled the same way as other transport errors.
            if (oauthResponse.getStatusCode() != HttpStatus.OK) {
                throw new RestClientException(String.format(
                        "OAuth response status %d",
                        oauthResponse.getStatusCode().value()
                ));
            }
            status = oauthResponse.getBody();
        } catch (RestClientException e) {
            logger.error(e.getMessage());
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        // A null body, or an "active" value that is missing or false, counts as inactive.
        if (status != null && status.isActive()) {
            cache.set(bearer);
            // The 10-second reset bounds how long a token revoked on the server can still be
            // accepted from the cache.
            taskScheduler.schedule(
                    () -> cache.set(""),
                    Instant.now().plusSeconds(10)
            );
            filterChain.doFilter(request, response);
        } else {
            addInvalidToken(bearer);
            logger.info("Invalid token");
            response.setHeader(HttpHeaders.WWW_AUTHENTICATE,
                    "Bearer realm=\"dogis6-proxy\", error=\"invalid_token\"");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // Actuator and OpenAPI paths are served without any token.
        return request.getServletPath().startsWith("/actuator")
                || request.getServletPath().startsWith("/v3/");
    }

    protected void addInvalidToken(String bearer) {
        // The expiry is always 60 seconds from the latest rejection.
        invalidTokens.put(bearer, System.currentTimeMillis() + 60_000L);
    }

    /**
     * First runs a minute after startup, then 10 seconds after each run ends, so an entry can
     * outlive its expiry by about that gap. Expired keys are collected first and then removed, so
     * the map is not changed while its entries are being streamed.
     */
    @Scheduled(fixedDelay = 10_000, initialDelay = 60_000)
    protected void invalidTokensCleaner() {
        if (!invalidTokens.isEmpty()) {
            long end = System.currentTimeMillis();
            List<String> delete = invalidTokens.entrySet()
                    .stream()
                    .filter(e -> e.getValue() < end)
                    .map(Map.Entry::getKey)
                    .toList();
            if (!delete.isEmpty()) {
                delete.stream()
                        .forEach(invalidTokens::remove);
            }
        }
    }

    /**
     * Only the "active" field of the introspection reply is read.
     */
    protected static class OAuthResponse {

        @JsonProperty
        private Boolean active;

        public boolean isActive() {
            // True only when active is exactly Boolean.TRUE; null and false both give false.
            return Objects.equals(Boolean.TRUE, active);
        }
    }
}
