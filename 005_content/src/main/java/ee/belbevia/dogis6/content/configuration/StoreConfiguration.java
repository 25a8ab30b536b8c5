/*
 * Builds the S3 connection and the Spring Content S3 store setup. The constructor resolves the
 * endpoint and the bucket from properties, and an environment variable overrides each one.
 * Credential and region lookups are chains: environment variables first, then Java system
 * properties, then application properties. The client bean uses a custom endpoint unless the
 * endpoint is "S3" or null. The configurer registers a converter that places each StoredContent in
 * the resolved bucket.
 */
package ee.belbevia.dogis6.content.configuration;

import static java.lang.String.format;
import static org.apache.commons.lang3.StringUtils.isBlank;

import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSCredentialsProviderChain;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.EnvironmentVariableCredentialsProvider;
import com.amazonaws.auth.SystemPropertiesCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.AwsEnvVarOverrideRegionProvider;
import com.amazonaws.regions.AwsRegionProvider;
import com.amazonaws.regions.AwsRegionProviderChain;
import com.amazonaws.regions.AwsSystemPropertyRegionProvider;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.S3ObjectId;

import ee.belbevia.dogis6.content.model.StoredContent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.content.s3.config.EnableS3Stores;
import org.springframework.content.s3.config.S3StoreConfigurer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.converter.Converter;

@Configuration
@EnableS3Stores
public class StoreConfiguration {
  private Logger logger = LoggerFactory.getLogger(StoreConfiguration.class);
  /**
   * Names of the environment variables that override the endpoint and bucket properties.
   */
  protected static final String AWS_ENDPOINT = "AWS_ENDPOINT";
  protected static final String AWS_BUCKET = "AWS_BUCKET";
  /**
   * Null when the property is blank and the environment variable is unset.
   */
  private final String endpoint;
  private final String bucket;

  /**
   * A missing endpoint property defaults to "S3", which makes the client use region-based
   * addressing.
   */
  public StoreConfiguration(@Value("${spring.content.s3.endpoint:S3}") String endpoint,
                            @Value("${spring.content.s3.bucket}") String bucket) {
    this.endpoint = getValue(endpoint, System.getenv(AWS_ENDPOINT));
    this.bucket = getValue(bucket, System.getenv(AWS_BUCKET));
    logger.info("Initiated at {} and bucket: {}", endpoint, bucket);
  }

  /**
   * The resolved bucket; the metadata service reads it so it lists the same bucket the store
   * writes to.
   */
  public String getBucket() {
    return bucket;
  }

  @Bean
  public AWSCredentialsProvider credentialsProvider(@Value("${cloud.aws.credentials.accessKey:}") String accessKey,
                                                    @Value("${cloud.aws.credentials.secretKey:}") String secretKey) {

    // without configured keys the last provider in the chain fails like the other providers do
    AWSStaticCredentialsProvider basic = !isBlank(accessKey) && !isBlank(secretKey) ?
            new AWSStaticCredentialsProvider(
                    new BasicAWSCredentials(
                            accessKey,
                            secretKey )) :
            new AWSStaticCredentialsProvider(
                    new BasicAWSCredentials("","")){
              // Overrides the static provider so blank keys make this link fail instead of
              // yielding empty credentials; the empty strings only satisfy the constructor.
              public AWSCredentials getCredentials(){
                throw new SdkClientException("Unable to load AWS credentials from properties variables (cloud.aws.credentials.accessKey) and (cloud.aws.credentials.secretKey)");
              }
            };
    // The providers are tried in this order, and the first one that supplies credentials is used.
    return new AWSCredentialsProviderChain(
            new EnvironmentVariableCredentialsProvider(),
            new SystemPropertiesCredentialsProvider(),
            basic);
  }

  @Bean
  public AwsRegionProvider regionProvider(@Value("${cloud.aws.region.static:}") String region) {
    // Region lookup tries the environment override, then the system property, then the configured
    // static region.
    return new AwsRegionProviderChain(
            new AwsEnvVarOverrideRegionProvider(),
            new AwsSystemPropertyRegionProvider(),
            new AwsRegionProvider(){
              @Override
              public String getRegion() {
                // A blank property returns null so this link counts as having no region rather
                // than an empty one.
                return isBlank(region)? null : region;
              }
            });
  }

  @Bean
  public AmazonS3 client(AWSCredentialsProvider credentialsProvider,
                         AwsRegionProvider regionProvider) {
    AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard().
                    withCredentials(credentialsProvider);
    // A property left at its "S3" default takes the else branch, and so does a blank property with
    // no environment value, since getValue returns null. Any other value becomes the service
    // endpoint, and the chained region becomes its signing region.
    if (!"S3".equals(endpoint) && endpoint != null) {
      builder.withEndpointConfiguration(
              new AwsClientBuilder.EndpointConfiguration(
                      endpoint,
                      regionProvider.getRegion()));
    } else {
      builder.withRegion(regionProvider.getRegion());
    }
    return builder.build();
  }

  @Bean
  public S3StoreConfigurer configurer() {
    // Spring Content uses this converter to resolve each entity's S3 location.
    return registry -> registry.addConverter(converter());
  }

  protected Converter<StoredContent, S3ObjectId> converter() {
    return new Converter<>() {
      @Override
      public S3ObjectId convert(StoredContent source) {
        // Path "docs" with name "a.json" gives key "docs/a.json". A blank path gives just
        // "a.json".
        return new S3ObjectId(bucket, isBlank(source.getPath())? source.getName() : format("%s/%s", source.getPath(), source.getName()));
      }
    };
  }

  /**
   * A non-null environment value wins even when it is blank. Otherwise a blank property becomes
   * null, so property "data" gives "data" and "" gives null.
   */
  protected String getValue(String property, String system){
    if(system != null) return system;
    return isBlank(property)? null : property;
  }
}
