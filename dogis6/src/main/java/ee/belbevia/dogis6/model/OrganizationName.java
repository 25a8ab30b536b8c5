/*
 * Immutable organization entry holding a code and a name. Jackson writes it under the keys code
 * and name.
 */
package ee.belbevia.dogis6.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "Organization", description = "Organization info")
public record OrganizationName(
        @Schema(description = "Organization code") String code,
        @Schema(description = "Organization name") String name
) {
}
