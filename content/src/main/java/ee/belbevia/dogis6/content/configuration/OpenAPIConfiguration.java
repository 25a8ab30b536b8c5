/*
 * Builds the OpenAPI document bean from the "build" section of the actuator info endpoint, which
 * the constructor reads once. When that section is absent, fixed placeholder strings stand in for
 * version, name and description. The document gets three tags and a title made of the name plus "
 * API". It gets an OAuth bearer security scheme only when the introspection URL property is
 * non-blank.
 */
package ee.belbevia.dogis6.content.configuration;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.info.License;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.actuate.info.InfoEndpoint;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OpenAPIConfiguration {
    protected final String version;
    protected final String name;
    protected final String description;
    protected final String contributor;
    protected final String oauthurl;

    /**
     * The URL property defaults to empty, so the bean is still created without it, and openAPI()
     * then leaves out the security scheme.
     */
    protected OpenAPIConfiguration(InfoEndpoint infoEndpoint, @Value("${application.oauth.introspect.url:}") String oauthurl) {
        Map<String, Object> info = infoEndpoint.info();
        Object build = info.get("build");
        // The casts assume the build values are strings. A missing key leaves that field null,
        // which also flows into the contributor text.
        if (build instanceof Map<?, ?> buildInfo) {
            this.version = (String) buildInfo.get("version");
            this.name = (String) buildInfo.get("name");
            this.description = (String) buildInfo.get("description");
        } else {
            this.version = "project.version";
            this.name = "project.name";
            this.description = "project.description";
        }
        // Name and version joined by one space, e.g. name "content" gives "content " followed by
        // the version.
        this.contributor = name + " " + version;
        this.oauthurl = oauthurl;
    }

    public String getContributor() {
        return contributor;
    }

    @Bean
    protected OpenAPI openAPI() {
        ArrayList<Tag> tags = new ArrayList<>();
        tags.add(new Tag().name("layer").description("DoGIS layer description"));
        tags.add(new Tag().name("application").description("DoGIS application description"));
        tags.add(new Tag().name("dictionary").description("DoGIS dictionary"));
        OpenAPI doc = new OpenAPI();
        // isNotBlank treats null, empty and whitespace-only text alike, so any of these omits the
        // components section.
        if (StringUtils.isNotBlank(oauthurl)) {
            doc.components(new Components().addSecuritySchemes("OAuth",
                    new SecurityScheme()
                            .description("OAuth 2.0 Token Introspection extension")
                            .type(SecurityScheme.Type.HTTP)
                            .scheme("bearer")
                            .bearerFormat("token")));
        }
        return doc.info(new Info()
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
