package ee.belbevia.dogis6.configuration;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.ArrayList;
import java.util.Map;

import org.springframework.boot.actuate.info.InfoEndpoint;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenAPIConfiguration {

    protected final String version;
    protected final String name;
    protected final String description;
    protected final String contributor;

    protected OpenAPIConfiguration(InfoEndpoint infoEndpoint) {
        Map<String, Object> info = infoEndpoint.info();
        if (info.get("build") instanceof Map) {
            this.version = (String) ((Map<?, ?>) info.get("build")).get("version");
            this.name = (String) ((Map<?, ?>) info.get("build")).get("artifact");
            this.description = (String) ((Map<?, ?>) info.get("build")).get("description");
        } else {
            this.version = "project.version";
            this.name = "project.artifact";
            this.description = "project.description";
        }
        this.contributor = name + " " + version;
    }

    public String getContributor() {
        return contributor;
    }

    @Bean
    protected OpenAPI geko3dOpenAPI() {
        ArrayList<Tag> tags = new ArrayList<>();
        tags.add(new Tag().name("api").description("DoGIS6 Authorization Data API service"));
        return new OpenAPI()
                .info(new Info()
                        .title(name + " API")
                        .description(description)
                        .version(version)
                        .license(new License()
                                .name("CC BY 4.0")
                                .url("https://creativecommons.org/licenses/by/4.0/")
                                .name("Creative Commons BY 4.0")))
                .tags(tags);
    }

}
