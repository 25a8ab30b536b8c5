/*
 * Mirrors the Oracle configuration for URLs containing "jdbc:postgresql:", using the PostgreSQL
 * dialect instead. Both classes declare the same entityManagerFactory bean name, and a URL of
 * neither kind gets no factory from these two classes, leaving the repositories'
 * entityManagerFactoryRef with nothing here to resolve to.
 */
package ee.belbevia.dogis6.configuration;

import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

/**
 * Additional <a href="https://projects.spring.io/spring-data-jpa/">Spring Data JPA</a> configuration for
 * PostgreSQL JDBC
 */
@Configuration
@ConditionalOnExpression("'${spring.datasource.url:}'.contains('jdbc:postgresql:')")
public class EntityManagerPostgreConfiguration {

	@Bean
	protected LocalContainerEntityManagerFactoryBean entityManagerFactory(
		DataSource dataSource,
		@Value("${spring.liquibase.parameters.dataschema}") String dataSchema
	) {
		LoggerFactory.getLogger(DataSourceConfiguration.class)
			.info("Database initiated @ {}", ((HikariDataSource) dataSource).getJdbcUrl());

		LocalContainerEntityManagerFactoryBean entityManager = new LocalContainerEntityManagerFactoryBean();
		entityManager.setDataSource(dataSource);
		entityManager.setPackagesToScan("ee.belbevia.dogis6.entity");

		HibernateJpaVendorAdapter vendorAdapter = new HibernateJpaVendorAdapter();
		vendorAdapter.setDatabasePlatform("org.hibernate.dialect.PostgreSQLDialect");
		entityManager.setJpaVendorAdapter(vendorAdapter);

		entityManager.getJpaPropertyMap().put("hibernate.connection.provider_disables_autocommit", "true");
		// Unqualified table names in entity mappings resolve against this schema, read from the
		// same property passed to Liquibase as its dataschema parameter; the placeholder has no
		// default, so startup fails when the property is missing.
		entityManager.getJpaPropertyMap().put("hibernate.default_schema", dataSchema);

		return entityManager;
	}
}
