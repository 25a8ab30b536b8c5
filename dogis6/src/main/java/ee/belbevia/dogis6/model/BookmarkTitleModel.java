package ee.belbevia.dogis6.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Bookmark payload data model - data model for title change
 *
 * @param title title
 * @param comment comment
 */
@Schema(name = "Title", description = "Bookmark metadata update data")
public record BookmarkTitleModel(
    @Schema(description = "Bookmark title")
    String title,

    @Schema(description = "Bookmark description")
    String comment
) {
}
