/*
 * Reports the health of the S3 file storage to Spring Boot Actuator by listing files for one fixed
 * probe key through StorageService. The bean exists only when no local content root is set and an
 * S3 storage property is configured. If the listing returns, the status is up. If it throws any
 * exception, the exception is logged and reported as down.
 */
package ee.belbevia.dogis6.content.health;

import ee.belbevia.dogis6.content.model.StorageItemKey;
import ee.belbevia.dogis6.content.oauth.OAuthConnectionHealthIndicator;
import ee.belbevia.dogis6.content.service.StorageService;

import org.slf4j.LoggerFactory;
import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.HealthIndicator;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Component;

@Component("S3.Storage")
@ConditionalOnExpression("'${application.content.root:}'==''" +
        " && '${spring.content.s3.storage:}'!=''")
public class S3StorageHealthIndicator implements HealthIndicator {

    private final StorageService service;
    /**
     * The file part is null, so the key names a whole type/id folder, and its toString ends in
     * "/null". The listing result is ignored; only an exception changes the status.
     */
    private final StorageItemKey key = new StorageItemKey("-S3.Storage.Health.Indicator-", "-S3.Storage.Health.Indicator-", null);

    public S3StorageHealthIndicator(StorageService service) {
        this.service = service;
    }

    @Override
    public Health health() {
        try {
            service.getFiles(key);
            return Health.up().build();
        } catch (Exception ex) {
            LoggerFactory.getLogger(OAuthConnectionHealthIndicator.class).error(ex.getMessage(), ex);
            return Health.down(ex).build();
        }
    }

}
