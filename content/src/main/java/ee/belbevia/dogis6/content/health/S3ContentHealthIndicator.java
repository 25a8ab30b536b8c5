/*
 * Reports the health of the S3 content store to Spring Boot Actuator by reading one fixed probe
 * item through S3ContentStore. The bean is created only when no local content root is set and an
 * S3 bucket is configured. If the read returns, the status is up. If it throws anything, the
 * exception is logged and attached to a down status.
 */
package ee.belbevia.dogis6.content.health;

import ee.belbevia.dogis6.content.model.StoredContent;
import ee.belbevia.dogis6.content.oauth.OAuthConnectionHealthIndicator;
import ee.belbevia.dogis6.content.service.S3ContentStore;

import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component("S3.Content")
@ConditionalOnExpression("'${application.content.root:}'==''" +
        " && '${spring.content.s3.bucket:}'!=''")
public class S3ContentHealthIndicator implements HealthIndicator {

    private final S3ContentStore service;
    /**
     * The same fixed path and name are used on every check. The returned resource is discarded, so
     * only whether getResource throws decides the status.
     */
    private final StoredContent item = new StoredContent("-S3.Content.Health.Indicator-", "-S3.Content.Health.Indicator-");

    public S3ContentHealthIndicator(S3ContentStore service) {
        this.service = service;
    }

    @Override
    public Health health() {
        try {
            service.getResource(item);
            return Health.up().build();
        } catch (Exception ex) {
            LoggerFactory.getLogger(OAuthConnectionHealthIndicator.class).error(ex.getMessage(), ex);
            return Health.down(ex).build();
        }
    }

}
