/*
 * Builds the S3Client used for content storage from Spring properties, but only when
 * application.content.root is empty or unset. The constructor reads the bucket names once and the
 * getters expose them. The client method receives the endpoint, credentials and region as its own
 * parameters. An endpoint of exactly "S3" keeps the SDK's default endpoint, and any other value is
 * treated as the URI of an S3-compatible server.
 */
package ee.belbevia.dogis6.content.configuration;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.S3ClientBuilder;
import software.amazon.awssdk.services.s3.S3Configuration;

/**
 * An empty or absent root property enables this class; any non-empty value turns off all of its
 * beans, including the S3Client.
 */
@ConditionalOnExpression("'${application.content.root:}'==''")
@Configuration(proxyBeanMethods = false)
public class StoreConfiguration {
    private final String bucket;
    private final String storageBucket;
    private Logger logger = LoggerFactory.getLogger(StoreConfiguration.class);

    /**
     * Both bucket names default to an empty string when their properties are missing.
     */
    protected StoreConfiguration(@Value("${spring.content.s3.bucket:}") String bucket, @Value("${spring.content.s3.storage:}") String storageBucket) {
        this.bucket = bucket;
        this.storageBucket = storageBucket;
    }

    public String getBucket() {
        return bucket;
    }

    public String getStorageBucket() {
        return storageBucket;
    }

    @Bean
    protected S3Client client(@Value("${spring.content.s3.endpoint:}") String endpoint,
                              @Value("${cloud.aws.credentials.accessKey:}") String accessKey,
                              @Value("${cloud.aws.credentials.secretKey:}") String secretKey,
                              @Value("${cloud.aws.region.static:}") String region) {
        logger.info("Initiated at {}, bucket: {} and storage: {}", endpoint, bucket, storageBucket);

        S3ClientBuilder builder = S3Client.builder()
                .region(Region.of(region))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(accessKey, secretKey)));

        // The comparison is case-sensitive, so "s3" counts as a custom endpoint and is parsed as a
        // URI.
        if (!"S3".equals(endpoint)) {
            builder.endpointOverride(URI.create(endpoint));
            // S3-compatible servers need not decode aws-chunked request bodies, so bodies go whole
            builder.serviceConfiguration(S3Configuration.builder().chunkedEncodingEnabled(false).build());
        }

        return builder.build();
    }
}
