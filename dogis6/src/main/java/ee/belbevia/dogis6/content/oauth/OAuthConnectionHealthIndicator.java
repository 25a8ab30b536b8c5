/*
 * Reports whether the OAuth server can be reached, as an actuator health entry named OAuth-Server.
 * The bean exists only when the introspection URL property is non-empty. It probes the parent of
 * that URL with a GET and counts only HTTP 200 as up.
 */
package ee.belbevia.dogis6.content.oauth;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component("OAuth-Server")
@ConditionalOnExpression("'${application.oauth.introspect.url:}'!=''")
public class OAuthConnectionHealthIndicator implements HealthIndicator {

    private final URL serverUrl;

    protected OAuthConnectionHealthIndicator(@Value("${application.oauth.introspect.url}") String serverUrl) throws MalformedURLException {
        // Drops the last path segment, so a URL ending in /oauth/introspect is probed at /oauth; a
        // value with no slash makes substring throw and the bean is not created.
        this.serverUrl = URI.create(serverUrl.substring(0, serverUrl.lastIndexOf('/'))).normalize().toURL();
    }

    @Override
    public Health health() {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) serverUrl.openConnection();
            // One-second connect and read limits keep a slow server from stalling the health
            // endpoint.
            connection.setConnectTimeout(1000);
            connection.setReadTimeout(1000);
            connection.connect();
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                return Health.up().build();
            }
            // Any other status, redirects included, counts as down, with the code as detail.
            return Health.down().withDetail("error", Integer.toString(code)).build();
        } catch (Exception ex) {
            LoggerFactory.getLogger(OAuthConnectionHealthIndicator.class).error(ex.getMessage(), ex);
            return Health.down(ex).build();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
