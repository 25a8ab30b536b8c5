/*
 * Reports the OAuth introspection endpoint as up or down for Spring Boot health checks, registered
 * under the bean name OAuth-Server and only when the introspection URL is set. Each check posts
 * the configured health string as a form token to the same endpoint the filter uses, and reads the
 * reply as the filter's OAuthResponse type.
 */
package ee.belbevia.dogis6.oauth;

import java.net.URI;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * OAuth connection health indicator.
 *
 * <p>Checks oauth server connection to verify, if authorization filter is able to create
 * connection and verify token.
 */
@Component("OAuth-Server")
@ConditionalOnExpression("'${application.oauth.introspect.url:}'!=''")
public class OAuthConnectionHealthIndicator implements HealthIndicator {
    /** Rest template */
    private final RestTemplate restTemplate;

    /** OAuth service URI */
    private final URI serverUri;

    /** Content for OAuth server token verification call */
    private final String health;

    /**
     * Constructor
     *
     * <p>Called by spring with autowired parameters
     *
     * @param serverUrl oauth server url
     * @param health oauth server health control string
     * @param restTemplate rest template - injected or null (then created)
     */
    protected OAuthConnectionHealthIndicator(
            @Value("${application.oauth.introspect.url}") String serverUrl,
            @Value("${application.oauth.introspect.health}") String health,
            @Autowired(required = false) RestTemplate restTemplate) {
        // Falls back to a default RestTemplate when none is injected.
        this.restTemplate = restTemplate == null ? new RestTemplate() : restTemplate;
        this.serverUri = URI.create(serverUrl).normalize();
        // The configured value is prefixed but not URL-encoded, unlike the filter's token, so it
        // is sent exactly as written in the property.
        this.health = "token=" + health;
    }

    /**
     * Health check
     *
     * @return Health (Up or Down)
     */
    @Override
    public Health health() {
        try {
            // post url encoded token verification data
            HttpHeaders headers = new HttpHeaders();
            headers.add("Content-Type", MediaType.APPLICATION_FORM_URLENCODED_VALUE);
            HttpEntity<String> ent = new HttpEntity<>(health, headers);
            // The reply body is never inspected: any exchange that does not throw counts as up,
            // even with active false, so this checks that the server answers, not that the
            // configured token is accepted.
            restTemplate.exchange(serverUri, HttpMethod.POST, ent, OAuthAuthorizeFilter.OAuthResponse.class);
            return Health.up().build();
        } catch (HttpStatusCodeException ex) {
            // oauth server has error
            return Health.down().withDetail("error", ex.getStatusCode().toString()).build();
        } catch (Exception ex) {
            // Exception - service is broken
            LoggerFactory.getLogger(OAuthConnectionHealthIndicator.class).error(ex.getMessage(), ex);
            // Connection failures and other unexpected errors are logged with a stack trace and
            // reported with the exception itself, whereas HTTP status errors above carry only the
            // status code.
            return Health.down(ex).build();
        }
    }
}
