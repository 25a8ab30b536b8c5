/*
 * Builds the OpenAPI document from the build details that the actuator info endpoint exposes. It
 * adds a bearer security scheme only when an OAuth introspection URL is configured. The
 * constructor reads name, version and description once. openAPI() then turns them into the
 * document's title, version and description and adds one api tag.
 */
package ee.belbevia.dogis6.configuration;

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

/**
 * Configuration for <a href="https://swagger.io">Swagger</a> / <a href="https://www.openapis.org/">OpenAPI</a>
 * documentation
 */
@Configuration
public class OpenAPIConfiguration {
	protected final String version;
	protected final String name;
	protected final String description;
	protected final String contributor;
	protected final String oauthurl;

	protected OpenAPIConfiguration(InfoEndpoint infoEndpoint, @Value("${application.oauth.introspect.url:}") String oauthurl) {
		Map<String, Object> info = infoEndpoint.info();
		Object build = info.get("build");
		// Build info is present only when the build produced it; otherwise fixed placeholder
		// strings are used, so the document still gets a title.
		if (build instanceof Map<?, ?> buildInfo) {
			this.version = (String) buildInfo.get("version");
			this.name = (String) buildInfo.get("artifact");
			this.description = (String) buildInfo.get("description");
		} else {
			this.version = "project.version";
			this.name = "project.artifact";
			this.description = "project.description";
		}
		// Name and version joined by one space; a build entry that lacks either key shows it as
		// the text null.
		this.contributor = this.name + " " + this.version;
		this.oauthurl = oauthurl;
	}

	public String getContributor() {
		return contributor;
	}

	@Bean
	protected OpenAPI openAPI() {
		ArrayList<Tag> tags = new ArrayList<>();
		tags.add(new Tag()
			.name("api")
			.description("DoGIS6 Bookmarks API service"));

		OpenAPI doc = new OpenAPI();
		// An empty or blank property, the default, leaves the document without any security
		// scheme.
		if (StringUtils.isNotBlank(oauthurl)) {
			doc.components(new Components()
				.addSecuritySchemes("OAuth", new SecurityScheme()
					.description("OAuth 2.0 Token Introspection extension")
					.type(SecurityScheme.Type.HTTP)
					.scheme("bearer")
					.bearerFormat("token")
				));
		}
		return doc
			.info(new Info()
				.title(this.name + " API")
				.description(this.description)
				.version(this.version)
				.license(new License()
					.name("CC BY 4.0")
					.url("https://creativecommons.org/licenses/by/4.0/")
					.name("Creative Commons BY 4.0")
				))
			.tags(tags);
	}
}
