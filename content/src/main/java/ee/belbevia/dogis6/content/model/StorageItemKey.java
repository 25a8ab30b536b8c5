/*
 * Identifies a stored file by substorage, id and file name. toString joins the parts with slashes:
 * ("a", "1", "x.txt") gives "a/1/x.txt", and a null part prints as "null".
 */
package ee.belbevia.dogis6.content.model;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "File key")
public record StorageItemKey(
        @Schema(description = "Substorage name") String type,
        @Schema(description = "Identity") String id,
        @Schema(description = "File name") String file
) {

    @Override
    public String toString() {
        return "%s/%s/%s".formatted(type, id, file);
    }

}
