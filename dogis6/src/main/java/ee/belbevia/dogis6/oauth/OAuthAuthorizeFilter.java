/*
 * Guards every request, except actuator and /v3/ paths, by checking its bearer token against an
 * OAuth introspection endpoint before the rest of the filter chain runs. doFilterInternal answers
 * 401 for a missing header, lets through a header equal to the single cached accepted one, and
 * answers 403 for headers recently recorded as invalid. Otherwise it Base64-decodes the token,
 * posts it form-encoded, and passes the request on only if the reply has active true. Two
 * structures are shared across requests: an atomic reference holding the last accepted header,
 * cleared by a task scheduled 10 seconds later, and a concurrent map from rejected headers to
 * expiry times, which addInvalidToken fills and the scheduled invalidTokensCleaner prunes.
 */
package ee.belbevia.dogis6.oauth;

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

/**
 * OAuth introspect filter.
 *
 * <ul>
 *   <li>Handle only if application.oauth.introspect.url is set
 *   <li>Handle only paths not starting with /actuator and /v3/
 *   <li>Grab bearer token
 *   <li>Decode from base64
 *   <li>Call oauth server endpoint url for token validation
 *   <li>If token active (response contains element active with value true), authorization at filter
 *       has passed, otherwise reject request
 * </ul>
 *
 * If authorization has passed, cache authorization header in single element string for 10 sec.
 */
@Component
@ConditionalOnExpression("'${application.oauth.introspect.url:}'!=''")
public class OAuthAuthorizeFilter extends OncePerRequestFilter implements Ordered {
    /** RestTemplate */
    protected final RestTemplate restTemplate;

    /** End point url */
    protected final URI uri;

    /** Scheduler for short term caching */
    protected final TaskScheduler taskScheduler;

    /** Cached authorization header */
    protected final AtomicReference<String> cache = new AtomicReference<>("");

    /** List of current invalid tokens (values active period of 1 minute) */
    protected final Map<String, Long> invalidTokens = new ConcurrentHashMap<>();

    /**
     * Constructor
     *
     * @param restTemplate rest template - injected or null (then created)
     * @param url oauth introspect call endpoint
     * @param taskScheduler task scheduler for removing cached authorization data
     */
    protected OAuthAuthorizeFilter(
            @Autowired(required = false) RestTemplate restTemplate,
            @Value("${application.oauth.introspect.url}") String url, TaskScheduler taskScheduler) {
        // Falls back to a default RestTemplate when no bean is injected.
        this.restTemplate = restTemplate == null ? new RestTemplate() : restTemplate;
        this.taskScheduler = taskScheduler;
        this.uri = URI.create(url).normalize();
        logger.info("Authorization initiated");
    }

    /**
     * The filter runs with highest precedence
     *
     * @return int
     */
    @Override
    public int getOrder() {
        // Highest precedence puts this check ahead of other ordered filters, so unauthenticated
        // requests never reach them.
        return Ordered.HIGHEST_PRECEDENCE;
    }

    /**
     * Authorization filter method
     *
     * @param request The request to process
     * @param response The response associated with the request
     * @param filterChain Provides access to the next filter in the chain for this filter to pass the
     *     request and response to for further processing
     * @throws ServletException from filter chain
     * @throws IOException from filter chain
     */
    @Override
    protected void doFilterInternal(
            HttpServletRequest request, HttpServletResponse response, FilterChain filterChain)
            throws ServletException, IOException {
        // grab bearer token
        String bearer = request.getHeader("Authorization");
        // The prefix check is case-sensitive and needs the trailing space, so a header of "bearer
        // x" or just "Bearer" gets 401 with a challenge header.
        if (StringUtils.isBlank(bearer) || !bearer.startsWith("Bearer ")) {
            // no authorization header
            logger.info("Not authenticated");
            response.setHeader("WWW-Authenticate", "Bearer realm=\"dogis6-proxy\"");
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return;
        } else if (Objects.equals(cache.get(), bearer)) {
            // token in cache valid
            filterChain.doFilter(request, response);
            return;
        } else if (invalidTokens.containsKey(bearer)) {
            // invalid token - remember for some time to prevent repetitive unnecessary calls
            addInvalidToken(bearer);
            // A hit resets the expiry to a full minute from now, so a client that keeps retrying a
            // rejected header stays blocked until it pauses for about a minute.
            response.setStatus(HttpStatus.FORBIDDEN.value());
            return;
        }
        // bearer XXX - decode XXX from base64
        String token;
        try {
            // Everything after the first space is decoded as ASCII Base64; malformed input throws
            // IllegalArgumentException, which the catch below turns into 403.
            token = new String(
                    Base64.getDecoder()
                            .decode(
                                    bearer.substring(bearer.indexOf(' ') + 1)
                                            .getBytes(StandardCharsets.US_ASCII)),
                    StandardCharsets.US_ASCII);
            if (StringUtils.isBlank(token)) {
                addInvalidToken(bearer);
                // A header that decodes to only whitespace is recorded and thrown into the catch
                // below, which records it again and returns 403.
                throw new RuntimeException();
            }
        } catch (Exception e) {
            addInvalidToken(bearer);
            logger.info("Invalid header value");
            response.setStatus(HttpStatus.FORBIDDEN.value());
            return;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", MediaType.APPLICATION_FORM_URLENCODED_VALUE);
        // The decoded token is URL-encoded so that characters such as & or = cannot split the form
        // body token=<value>.
        HttpEntity<String> ent =
                new HttpEntity<>("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8), headers);
        OAuthResponse status;
        try {
            // call oauth endpoint
            ResponseEntity<OAuthResponse> oauthResponse =
                    restTemplate.exchange(uri, HttpMethod.POST, ent, OAuthResponse.class);
            // With the default error handler, 4xx and 5xx replies already arrive as exceptions;
            // this also treats any other non-200 reply, such as 204, as a failure.
            if (oauthResponse.getStatusCode() != HttpStatus.OK) {
                throw new RestClientException(
                        String.format("OAuth response status %d", oauthResponse.getStatusCode().value()));
            }
            // The body can be null, for example on an empty reply, and the check below then
            // handles it as an inactive token.
            status = oauthResponse.getBody();
        } catch (RestClientException e) {
            // service don't work correctly
            logger.error(e.getMessage());
            // Endpoint failures give 500 rather than 401, and the header is not added to the
            // invalid list, so the next request tries the server again.
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            return;
        } catch (Exception ex) {
            // service don't work correctly
            logger.error(ex.getMessage(), ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            return;
        }

        // Only an explicit active true passes; an inactive token blocks this exact header value
        // for a minute.
        if (status == null || !status.isActive()) {
            // response status is faulty
            addInvalidToken(bearer);
            logger.info("Invalid token");
            response.setHeader(
                    "WWW-Authenticate",
                    "Bearer realm=\"dogis6-proxy\", error=\"invalid_token\"");
            response.setStatus(HttpStatus.UNAUTHORIZED.value());
            return;
        }

        // cache bearer for 10 seconds
        cache.set(bearer);
        // The reset runs 10 seconds later even if another header has replaced the cache in the
        // meantime, so a header can stay cached for less than 10 seconds. Only one header is held
        // at a time, so alternating clients each trigger a fresh introspection call.
        taskScheduler.schedule(() -> cache.set(""), Instant.now().plusSeconds(10));
        filterChain.doFilter(request, response);
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // The match is by prefix, so /actuatorX is skipped as well, while /v3 without a trailing
        // slash is still filtered.
        return request.getServletPath().startsWith("/actuator")
                || request.getServletPath().startsWith("/v3/"); // NOSONAR
    }

    /**
     * Add invalid token to cache. Items in cache has active period of 1 minute
     *
     * @param bearer invalid token
     */
    protected void addInvalidToken(String bearer) {
        // The expiry is an absolute epoch time 60000 ms ahead; putting the same header again
        // overwrites and extends it.
        invalidTokens.put(bearer, System.currentTimeMillis() + 60 * 1000L);
    }

    /**
     * Cache cleaner
     *
     * <p>cache item active period is 1 minute. Scheduler scans cache and cleans up only expired items
     * every 10 sec after service start with delay of 1 min.
     */
    @Scheduled(fixedDelay = 10000L, initialDelay = 60000L)
    protected void invalidTokensCleaner() {
        if (!invalidTokens.isEmpty()) {
            // Expired keys are collected into a list first and removed afterwards, so the map is
            // not changed while it is streamed. Lookups in doFilterInternal ignore the expiry, so
            // with this 10 s delay an entry blocks for roughly 60 to 70 seconds.
            long end = System.currentTimeMillis();
            List<String> delete =
                    invalidTokens.entrySet().stream()
                            .filter(e -> e.getValue() < end)
                            .map(Map.Entry::getKey)
                            .toList();
            if (!delete.isEmpty()) {
                delete.stream().forEach(invalidTokens::remove);
            }
        }
    }

    /** oauth response */
    protected static class OAuthResponse {
        /** Active status */
        @JsonProperty private Boolean active;

        /**
         * Get active status
         *
         * @return boolean
         */
        public boolean isActive() {
            // Comparing with Boolean.TRUE treats a missing or null active field as false instead
            // of throwing on unboxing.
            return Objects.equals(Boolean.TRUE, active);
        }
    }
}
