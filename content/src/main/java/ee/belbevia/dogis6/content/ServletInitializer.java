/*
 * Supports deployment to an external servlet container, which calls configure and so registers
 * ContentApplication as the primary configuration source.
 */
package ee.belbevia.dogis6.content;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

public class ServletInitializer  extends SpringBootServletInitializer {

	@Override
	protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
		return application.sources(ContentApplication.class);
	}

}
