/*
 * One user's permissions on a resource. Jackson writes the components as resource, type, data and
 * geometry. Both flags are boxed Boolean, so each may be null as well as true or false.
 */
package ee.belbevia.dogis6.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "UserAuthority", description = "User's resource authority")
public record UserAuthority(
        @Schema(description = "Resource name") @JsonProperty("resource") String resourceName,
        @Schema(description = "Resource type") @JsonProperty("type") String resourceType,
        @Schema(description = "Resource data editable") @JsonProperty("data") Boolean editable,
        @Schema(description = "Resource geometry editable") @JsonProperty("geometry") Boolean geometryEditable
) {
}
