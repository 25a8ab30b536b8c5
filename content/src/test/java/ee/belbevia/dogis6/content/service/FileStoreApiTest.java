/*
 * Exercises the file-system content store end to end over HTTP. A temporary content folder is
 * filled with fixtures before the context starts. The tests check the single-file endpoints, the
 * listings with their hidden and visual rules, byte order mark handling, the list cache and the
 * OpenAPI document. All tests share one folder and one context, so a file added by one test shows
 * up in later listings.
 */
package ee.belbevia.dogis6.content.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class FileStoreApiTest {

    static final Path root = folder();

    @Autowired
    TestRestTemplate rest;
    @Autowired
    MetadataServices metadataServices;

    static Path folder() {
        try {
            Path dir = Files.createTempDirectory("content-");
            // The app fixtures carry "hidden" as boolean true, "TRUE", "true" and 1, which the
            // applications test checks against the rule that hides an application.
            write(dir, "applications/app1/application.json", "{\"hidden\": true}");
            write(dir, "applications/app1/style.css", "body {}");
            write(dir, "applications/app2/application.json", "{\"hidden\": \"TRUE\"}");
            write(dir, "applications/app3/application.json", "{\"hidden\": \"true\"}");
            write(dir, "applications/app4/application.json", "{\"hidden\": 1}");
            // A folder without application.json, which must be left out of the applications
            // listing.
            write(dir, "applications/noapp/readme.txt", "no application.json");
            write(dir, "layers/roads.json", "{\"tags\": \"road\", \"metainfo\": \"Roads\", \"map\": {\"url\": \"x\"}}");
            // The string "false" still hides a layer. The blank tags and metainfo are expected to
            // be absent from the listing entry, and an empty map is not visual.
            write(dir, "layers/parcels.json", "{\"hidden\": \"false\", \"tags\": \"  \", \"metainfo\": \"\", \"map\": {}}");
            // A whitespace-only hidden value leaves the layer visible in the listing as not
            // hidden.
            write(dir, "layers/plain.json", "{\"hidden\": \" \"}");
            // Starts with a byte order mark that the dictionary endpoint must drop.
            write(dir, "dictionary/et.json", "\uFEFF{\"yes\": \"jah\"}");
            return dir;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static void write(Path dir, String file, String text) throws IOException {
        // Parents are created first because fixtures sit in nested folders such as
        // applications/app1.
        Files.createDirectories(dir.resolve(file).getParent());
        Files.writeString(dir.resolve(file), text, StandardCharsets.UTF_8);
    }

    @DynamicPropertySource
    static void store(DynamicPropertyRegistry registry) {
        registry.add("application.content.root", root::toString);
    }

    @SuppressWarnings("unchecked")
    Map<Object, Map<String, Object>> byName(String path, String name) {
        // Collectors.toMap throws on a duplicate key, so every listed entry must have a distinct
        // value in the chosen field.
        List<Map<String, Object>> list = rest.getForObject(path, List.class);
        return list.stream().collect(Collectors.toMap(m -> m.get(name), m -> m));
    }

    @Test
    void layer() {
        ResponseEntity<String> response = rest.getForEntity("/api/layer/roads", String.class);
        assertThat(response.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_JSON);
        assertThat(response.getBody()).contains("\"tags\": \"road\"");
        assertThat(rest.getForEntity("/api/layer/none", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void application() {
        assertThat(rest.getForObject("/api/application/app1", String.class)).isEqualTo("{\"hidden\": true}");
        assertThat(rest.getForEntity("/api/application/none", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void applicationFile() {
        ResponseEntity<String> response = rest.getForEntity("/api/file/app1/style.css", String.class);
        assertThat(response.getBody()).isEqualTo("body {}");
        // .css is not among the seeded extensions, so the type falls back to
        // application/octet-stream.
        assertThat(response.getHeaders().getContentType()).isEqualTo(MediaType.APPLICATION_OCTET_STREAM);
        assertThat(rest.getForEntity("/api/file/app1/none.css", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void dictionaryDropsByteOrderMark() {
        ResponseEntity<byte[]> response = rest.getForEntity("/api/dictionary/et", byte[].class);
        assertThat(new String(response.getBody(), StandardCharsets.UTF_8)).isEqualTo("{\"yes\": \"jah\"}");
        // 14 is the byte count of the JSON without the three-byte UTF-8 mark, so the length header
        // must describe the stripped content.
        assertThat(response.getHeaders().getContentLength()).isEqualTo(14);
        assertThat(rest.getForEntity("/api/dictionary/none", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void applicationsHiddenOnlyByBooleanOrTrueString() {
        Map<Object, Map<String, Object>> apps = byName("/api/applications", "appid");
        assertThat(apps).containsOnlyKeys("app1", "app2", "app3", "app4");
        // The "files" list names only app1's other files; application.json itself is not listed.
        assertThat(apps.get("app1")).containsEntry("hidden", true).containsEntry("files", List.of("style.css"));
        assertThat(apps.get("app2")).containsEntry("hidden", false);
        assertThat(apps.get("app3")).containsEntry("hidden", true);
        assertThat(apps.get("app4")).containsEntry("hidden", false);
    }

    @Test
    void layersHiddenByAnyValueVisualByNonEmptyMap() {
        Map<Object, Map<String, Object>> layers = byName("/api/layers", "name");
        // The listing exposes the metainfo value under the key "meta".
        assertThat(layers.get("roads")).containsEntry("tags", "road").containsEntry("meta", "Roads")
                .containsEntry("visual", true).containsEntry("hidden", false);
        assertThat(layers.get("parcels")).doesNotContainKeys("tags", "meta")
                .containsEntry("visual", false).containsEntry("hidden", true);
        assertThat(layers.get("plain")).containsEntry("visual", false).containsEntry("hidden", false);
    }

    @Test
    void dictionaries() {
        assertThat(byName("/api/dictionaries", "name")).containsOnlyKeys("et");
    }

    @Test
    void changedFileIsSeenAfterTheListCache() throws IOException {
        // Written during the test, so both the listing and the content cache first see this
        // content.
        write(root, "layers/rivers.json", "{\"tags\": \"old\"}");
        assertThat(byName("/api/layers", "name").get("rivers")).containsEntry("tags", "old");
        assertThat(rest.getForObject("/api/layer/rivers", String.class)).contains("old");

        write(root, "layers/rivers.json", "{\"tags\": \"new\"}");
        // Moving the modification time a minute ahead guarantees the second write has a different
        // timestamp from the first.
        Files.setLastModifiedTime(root.resolve("layers/rivers.json"), FileTime.from(Instant.now().plusSeconds(60)));
        // Inside the 10-second list cache, both the listing and the file endpoint still return the
        // old content.
        assertThat(byName("/api/layers", "name").get("rivers")).containsEntry("tags", "old");
        assertThat(rest.getForObject("/api/layer/rivers", String.class)).contains("old");

        // Dropping only the listing cache is enough: the rebuilt listing sees the new timestamp,
        // and the next assertion expects the file's cached content to be refreshed with it.
        metadataServices.cache.invalidateAll();
        assertThat(byName("/api/layers", "name").get("rivers")).containsEntry("tags", "new");
        assertThat(rest.getForObject("/api/layer/rivers", String.class)).contains("new");
    }

    @Test
    void openApiDocumentIsJson() {
        Map<?, ?> doc = rest.getForObject("/v3/api-docs", Map.class);
        // The title is the build name plus " API", so this run expects "content API".
        assertThat(((Map<?, ?>) doc.get("info")).get("title")).isEqualTo("content API");
        assertThat(((Map<?, ?>) doc.get("paths")).keySet()).asString().contains("/api/layer/{name}", "/api/applications");
        // Also checks that the Swagger UI page is served.
        assertThat(rest.getForEntity("/swagger-ui/index.html", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }
}
