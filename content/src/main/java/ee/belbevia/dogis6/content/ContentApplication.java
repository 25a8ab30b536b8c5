/*
 * Starts the Spring Boot application, with auto-configuration and component scanning rooted at
 * this package.
 */
package ee.belbevia.dogis6.content;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ContentApplication {

	public static void main(String[] args) {
		SpringApplication.run(ContentApplication.class, args);
	}

}
