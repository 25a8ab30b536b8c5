package ee.belbevia.dogis6.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Bookmark payload data model - data model for value change
 *
 * @param application application id
 * @param value bookmark body json
 */
@Schema(name = "Update", description = "Bookmark update data")
public record BookmarkUpdateModel(
    @Schema(description = "Application ID")
    String application,

    @Schema(description = "Bookmark body json")
    String value
) {
}
