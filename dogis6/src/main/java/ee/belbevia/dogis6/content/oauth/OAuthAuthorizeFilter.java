/*
 * Checks the Bearer header of every non-GET request against an OAuth token introspection endpoint.
 * The value after the first space is Base64-decoded and POSTed as a form field; a reply with
 * active true passes the request on, a null or inactive reply gives 401, and a transport or status
 * failure gives 500. The last accepted header sits in a single cache slot for ten seconds so
 * repeats skip introspection. Rejected headers go into invalidTokens with a one-minute expiry and
 * are answered 403 directly, and a scheduled cleaner removes expired entries.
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

/*
    To disable filter set property application.oauth.introspect.url to an empty string
 */
@Component
@ConditionalOnExpression("'${application.oauth.introspect.url:}'!=''")
public class OAuthAuthorizeFilter extends OncePerRequestFilter implements Ordered {

    /**
     * An injected RestTemplate is used when one exists, otherwise a default instance is created.
     */
    protected final RestTemplate restTemplate;
    protected final URI uri;
    protected final TaskScheduler taskScheduler;
    /**
     * Holds one accepted header at a time; the empty string means nothing is cached.
     */
    protected final AtomicReference<String> cache = new AtomicReference<>("");
    /**
     * Maps a rejected header to the epoch millisecond after which the cleaner may drop it.
     */
    protected final Map<String, Long> invalidTokens = new ConcurrentHashMap<>();

    protected OAuthAuthorizeFilter(@Autowired(required = false) RestTemplate restTemplate,
                                   @Value("${application.oauth.introspect.url}") String url,
                                   TaskScheduler taskScheduler) {
        this.restTemplate = restTemplate == null ? new RestTemplate() : restTemplate;
        this.taskScheduler = taskScheduler;
        // URI.create throws on a malformed URL, so a bad property value stops the bean from being
        // created; normalize removes dot segments.
        this.uri = URI.create(url).normalize();
        logger.info("Authorization initiated");
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response,
                                    FilterChain filterChain) throws ServletException, IOException {
        String bearer = request.getHeader("Authorization");
        // The prefix check is case-sensitive, so a header that is missing, blank or uses another
        // scheme gets the 401 at the end.
        if (!StringUtils.isBlank(bearer) && bearer.startsWith("Bearer ")) {
            // recently validated token is accepted without introspection
            if (Objects.equals(cache.get(), bearer)) {
                filterChain.doFilter(request, response);
                return;
            }
            // A known-bad header is refused with no remote call, and re-adding it resets its
            // expiry, so repeated use keeps it blocked for another minute.
            if (invalidTokens.containsKey(bearer)) {
                addInvalidToken(bearer);
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            final String token;
            try {
                // Takes everything after the first space; input that is not Base64 throws
                // IllegalArgumentException, which the catch below turns into a 403.
                token = new String(Base64.getDecoder().decode(bearer
                        .substring(bearer.indexOf(' ') + 1).getBytes(StandardCharsets.US_ASCII)), StandardCharsets.US_ASCII);
                // A decoded value that is blank is treated like a decode failure and follows the
                // same 403 path.
                if (StringUtils.isBlank(token)) {
                    addInvalidToken(bearer);
                    throw new RuntimeException();
                }
            } catch (Exception e) {
                addInvalidToken(bearer);
                logger.info("Invalid header value");
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                return;
            }

            // compose request to validate token
            final HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_FORM_URLENCODED_VALUE);
            // URL-encoding keeps characters such as & or = in the token from splitting the form
            // body.
            HttpEntity<String> ent = new HttpEntity<>("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8), headers);

            OAuthResponse status;
            try {
                ResponseEntity<OAuthResponse> oauthResponse = restTemplate
                        .exchange(uri, HttpMethod.POST, ent, OAuthResponse.class);
                // Any non-200 reply, including other 2xx codes, is treated as failure; the default
                // RestTemplate error handler already throws RestClientException subclasses for 4xx
                // and 5xx.
                if (oauthResponse.getStatusCode() != HttpStatus.OK) {
                    throw new RestClientException(String.format("OAuth response status %d", oauthResponse.getStatusCode().value()));
                } else {
                    status = oauthResponse.getBody();
                }
            } catch (RestClientException e) {
                logger.error(e.getMessage());
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            // A null body or an active field that is missing or false both count as inactive.
            if (status == null || !status.isActive()) {
                addInvalidToken(bearer);
                logger.info("Invalid token");
                response.setHeader("WWW-Authenticate", "Bearer realm=\"dogis6-proxy\", error=\"invalid_token\"");
                response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            } else {
                // A newly accepted header overwrites the slot, and the scheduled reset empties the
                // slot whatever header it holds at that moment.
                cache.set(bearer);
                taskScheduler.schedule(() -> cache.set(""), Instant.now().plusSeconds(10));
                filterChain.doFilter(request, response);
            }
        } else {
            logger.info("Not authenticated");
            response.setHeader("WWW-Authenticate", "Bearer realm=\"dogis6-proxy\"");
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        }
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) throws ServletException {
        // GET requests skip the filter entirely, so only other methods need a token.
        return Objects.equals("GET", request.getMethod());
    }

    protected void addInvalidToken(String bearer) {
        // Example: a header rejected at 1000 ms expires at 61000 ms.
        invalidTokens.put(bearer, System.currentTimeMillis() + 60_000);
    }

    /**
     * The first run is one minute after startup and later runs are 10 s after the previous run
     * ends; the lookup at the containsKey check ignores expiry, so an entry keeps blocking until a
     * run removes it.
     */
    @Scheduled(fixedDelay = 10_000, initialDelay = 60_000)
    protected void invalidTokensCleaner() {
        if (!invalidTokens.isEmpty()) {
            final long end = System.currentTimeMillis();
            // Keys are gathered into a list first and removed afterwards.
            final List<String> delete = invalidTokens.entrySet().stream()
                    .filter(e -> e.getValue() < end).map(Map.Entry::getKey).toList();
            if (!delete.isEmpty()) {
                delete.stream().forEach(invalidTokens::remove);
            }
        }
    }

    /**
     * Only the introspection field active is mapped from the reply.
     */
    protected static class OAuthResponse {
        @JsonProperty
        private Boolean active;

        public boolean isActive() {
            return Objects.equals(Boolean.TRUE, active);
        }
    }
}
