/*
 * Locates content by path and name; toString renders it as "path/name".
 */
package ee.belbevia.dogis6.content.model;

public record StoredContent(
        String path,
        String name
) {

    @Override
    public String toString() {
        return "%s/%s".formatted(path, name);
    }

}
