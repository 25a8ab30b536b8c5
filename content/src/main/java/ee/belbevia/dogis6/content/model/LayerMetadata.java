/*
 * Layer description exposed through the API, with flags for visible and hidden and a version
 * timestamp. The tags and meta accessors turn blank text into null.
 */
package ee.belbevia.dogis6.content.model;

import io.swagger.v3.oas.annotations.media.Schema;

import org.apache.commons.lang3.StringUtils;

@Schema(description = "Layer metadata")
public record LayerMetadata(
        @Schema(description = "Layer name") String name,
        @Schema(description = "Layer's tags") String tags,
        @Schema(description = "Layer description") String meta,
        @Schema(description = "Layer is visible") boolean visual,
        @Schema(description = "Layer is hidden") boolean hidden,
        @Schema(description = "Layer version timestamp") String timestamp) {

    /**
     * For example, "  " or "" gives null, while "a,b" is returned unchanged. The record's equals
     * still compares the raw stored fields.
     */
    public String tags() {
        return StringUtils.isNotBlank(this.tags) ? this.tags : null;
    }

    public String meta() {
        return StringUtils.isNotBlank(this.meta) ? this.meta : null;
    }

}
