/*
 * Immutable resource entry. Jackson writes resourceName as "resource" and resourceType as "type",
 * so the JSON keys differ from the Java component names.
 */
package ee.belbevia.dogis6.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "Resource", description = "Resource info")
public record ResourceAuthority(
        @Schema(description = "Resource name") @JsonProperty("resource") String resourceName,
        @Schema(description = "Resource type") @JsonProperty("type") String resourceType
) {
}
