/*
 * Checks that the WAR entry point can start the whole application. It applies ServletInitializer's
 * configuration to a fresh builder and runs it on a random port against an empty temporary content
 * root. It then expects the file-system metadata service bean to exist.
 */
package ee.belbevia.dogis6.content;

import static org.assertj.core.api.Assertions.assertThat;

import ee.belbevia.dogis6.content.service.MetadataServicesFS;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class ServletInitializerTest {

    @Test
    void warInitializerStartsTheApplication(@TempDir Path root) {
        SpringApplicationBuilder builder = new ServletInitializer().configure(new SpringApplicationBuilder());
        // Try-with-resources closes the context, and with it the embedded server, when the check
        // ends.
        try (ConfigurableApplicationContext context = builder.run("--server.port=0", "--application.content.root=" + root)) {
            assertThat(context.getBean(MetadataServicesFS.class)).isNotNull();
        }
    }
}
