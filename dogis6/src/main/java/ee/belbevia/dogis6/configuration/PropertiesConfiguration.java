/*
 * Adds default.properties from the classpath to the Spring environment as a source of property
 * values.
 */
package ee.belbevia.dogis6.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:default.properties")
public class PropertiesConfiguration {
}
