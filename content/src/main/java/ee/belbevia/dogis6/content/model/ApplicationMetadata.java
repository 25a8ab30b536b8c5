/*
 * Immutable application description exposed through the API. It holds the id, a hidden flag, the
 * list of file names and a version timestamp, and is documented for OpenAPI.
 */
package ee.belbevia.dogis6.content.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "Application metadata")
public record ApplicationMetadata(
        @Schema(description = "Application ID") String appid,
        @Schema(description = "Application is hidden") boolean hidden,
        @Schema(description = "Application files") List<String> files,
        @Schema(description = "Application version timestamp") String timestamp) {}
