package ee.belbevia.dogis6.model;

import io.swagger.v3.oas.annotations.media.Schema;

import org.springframework.lang.NonNull;

/**
 * Bookmark payload data model
 *
 * @param application application id
 * @param title title
 * @param comment comment
 * @param value bookmark body
 * @param owner owner
 * @param group group
 */
@Schema(name = "NewBookmark", description = "New bookmark data")
public record BookmarkModel(
    @Schema(description = "Application ID")
    @NonNull
    String application,

    @Schema(description = "Bookmark title")
    @NonNull
    String title,

    @Schema(description = "Bookmark description")
    String comment,

    @Schema(description = "Bookmark body json")
    @NonNull
    String value,

    @Schema(description = "Bookmark owner")
    String owner,

    @Schema(description = "Bookmark group")
    String group
) {
}
