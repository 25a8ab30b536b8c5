/*
 * Starts the Spring Boot application, whose component scan and auto-configuration begin at this
 * package.
 */
package ee.belbevia.dogis6;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class Dogis6Application {

    public static void main(String[] args) {
        SpringApplication.run(Dogis6Application.class, args);
    }

}
