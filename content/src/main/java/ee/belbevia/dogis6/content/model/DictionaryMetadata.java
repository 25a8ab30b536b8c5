/*
 * Immutable dictionary description for the API: a name and its version timestamp.
 */
package ee.belbevia.dogis6.content.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Dictionary metadata")
public record DictionaryMetadata(
        @Schema(description = "Dictionary name") String name,
        @Schema(description = "Dictionary version timestamp") String timestamp) {}
