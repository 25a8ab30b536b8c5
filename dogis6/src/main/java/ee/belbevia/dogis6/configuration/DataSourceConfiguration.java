package ee.belbevia.dogis6.configuration;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * Factory class for instantiating the <a href="https://projects.spring.io/spring-data-jpa/">Spring Data JPA</a>
 * configuration for accessing database.
 */
@Configuration
@EnableTransactionManagement
@EnableJpaRepositories(
	basePackages = { "ee.belbevia.dogis6.repository" },
	entityManagerFactoryRef = "entityManagerFactory",
	transactionManagerRef = "transactionManager"
)
public class DataSourceConfiguration {

}
