/*
 * Runs the content service against a local s3rver process, so that its S3 reads, listings, uploads
 * and deletes go over real HTTP to an S3 API. The static initializers pick a free port and start
 * the server before Spring builds the context. The dynamic property then points the application's
 * S3 endpoint at that port, and the server is ended after all tests. Every test starts from the
 * four content objects written by objects(). Tests that add objects remove them again, so the
 * single-element and empty-list assertions of the others hold in any run order.
 */
package ee.belbevia.dogis6.content.service;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.util.LinkedMultiValueMap;

import software.amazon.awssdk.core.sync.RequestBody;
import software.amazon.awssdk.services.s3.S3Client;

/**
 * The S3 store on s3rver, installed by npm in stubs/ and started here on a free port.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class S3StoreApiTest {

    /**
     * Static fields initialize in textual order, so port must stay above s3rver, whose startup
     * reads it.
     */
    static final int port = freePort();
    static final Process s3rver = startS3rver();
    static final String AUTH = "X-D6-Authorization";

    @Autowired
    TestRestTemplate rest;
    @Autowired
    S3Client s3;
    /**
     * Injected so that a test can clear the metadata cache after writing objects behind the
     * service's back.
     */
    @Autowired
    MetadataServices metadata;

    /**
     * Binding to port 0 lets the operating system choose a free port; the socket is closed on
     * return, so the port is only known to be free at that moment.
     */
    static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static Process startS3rver() {
        try {
            File data = Files.createTempDirectory("s3rver-").toFile();
            // The script path is relative, so the tests must run with the module directory as
            // working directory and the stubs directory beside it; the two configured buckets are
            // the ones the tests use, content and storage, and inheritIO sends the server's output
            // to the test console.
            Process process = new ProcessBuilder("node", "../stubs/node_modules/s3rver/bin/s3rver.js", "-s", "-d", data.getPath(),
                    "-a", "127.0.0.1", "-p", Integer.toString(port), "--configure-bucket", "content", "--configure-bucket", "storage")
                    .inheritIO().start();
            // Polls up to 100 times with 100 ms pauses, about ten seconds in all, until a TCP
            // connect to the port succeeds; the probe socket is closed at once and the running
            // process returned.
            for (int i = 0; i < 100; i++) {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return process;
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            // Reached only when all 100 connection attempts failed.
            throw new IllegalStateException("s3rver did not start");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void store(DynamicPropertyRegistry registry) {
        // Runs after the static fields are set and before the application context is created, so
        // the endpoint property already carries the chosen port when the context reads it.
        registry.add("spring.content.s3.endpoint", () -> "http://127.0.0.1:" + port);
    }

    @AfterAll
    static void stop() {
        // Ends the node process once every test in the class has run.
        s3rver.destroy();
    }

    @BeforeEach
    void objects() {
        // Rewritten before every test; the keys show the layout the service reads:
        // applications/<id>/application.json with other files beside it, layers/<name>.json and
        // dictionary/<name>.json.
        put("applications/app1/application.json", "{\"hidden\": \"true\"}");
        put("applications/app1/style.css", "body {}");
        put("layers/roads.json", "{\"tags\": \"road\", \"map\": {\"url\": \"x\"}}");
        put("dictionary/et.json", "{\"yes\": \"jah\"}");
    }

    void put(String key, String text) {
        s3.putObject(b -> b.bucket("content").key(key), RequestBody.fromString(text, StandardCharsets.UTF_8));
    }

    HttpStatusCode status(String path) {
        // TestRestTemplate returns 4xx responses instead of throwing, so the status of a missing
        // object can be compared directly.
        return rest.getForEntity(path, String.class).getStatusCode();
    }

    static String authorization(String value) {
        // Base64 of the UTF-8 text; the service expects the decoded text to hold a colon, since a
        // value without one gets 400 in storageRefusesMissingOrMalformedAuthorization.
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    ResponseEntity<Map> upload(String authorization, String name, String text) {
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // ByteArrayResource has no filename of its own; overriding getFilename sends the part with
        // one, and the service answers it back as the file entry, for example a.txt.
        form.add("file", new ByteArrayResource(text.getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return name;
            }
        });
        // type and id pick the storage folder, so this upload lands under doc/7/<filename> in the
        // storage bucket, which the tests then read and list through /api/storage/doc/7.
        form.add("type", "doc");
        form.add("id", "7");
        HttpHeaders headers = new HttpHeaders();
        // A null authorization sends no header at all, which the service answers with 401 rather
        // than 400.
        if (authorization != null) {
            headers.set(AUTH, authorization);
        }
        return rest.postForEntity("/api/storage", new HttpEntity<>(form, headers), Map.class);
    }

    HttpStatusCode delete(String path) {
        HttpHeaders headers = new HttpHeaders();
        // Deletes always carry the same well-formed credentials, so only the target path varies.
        headers.set(AUTH, authorization("38001010000:x"));
        return rest.exchange(path, HttpMethod.DELETE, new HttpEntity<>(headers), Void.class).getStatusCode();
    }

    @Test
    void storedFilesAndNotFound() {
        // Each route reads an object seeded in objects(): layer roads from layers/roads.json,
        // application app1 from its application.json, a file from inside the application folder,
        // dictionary et from dictionary/et.json.
        assertThat(rest.getForObject("/api/layer/roads", String.class)).contains("road");
        assertThat(rest.getForObject("/api/application/app1", String.class)).isEqualTo("{\"hidden\": \"true\"}");
        assertThat(rest.getForObject("/api/file/app1/style.css", String.class)).isEqualTo("body {}");
        assertThat(rest.getForObject("/api/dictionary/et", String.class)).isEqualTo("{\"yes\": \"jah\"}");
        // Each of the four read routes must answer a missing object with 404.
        assertThat(status("/api/layer/none")).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(status("/api/application/none")).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(status("/api/file/app1/none.css")).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(status("/api/dictionary/none")).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void metadataLists() {
        // Entries arrive as maps and are checked through their toString form, so each contains
        // call only needs key=value somewhere; the files list holds style.css and not
        // application.json.
        assertThat(rest.getForObject("/api/applications", List.class)).singleElement().asString()
                .contains("appid=app1", "hidden=true", "files=[style.css]");
        assertThat(rest.getForObject("/api/layers", List.class)).singleElement().asString()
                .contains("name=roads", "visual=true", "hidden=false");
        assertThat(rest.getForObject("/api/dictionaries", List.class)).singleElement().asString().contains("name=et");
    }

    @Test
    void metadataListsLeaveOutUnreadableFiles() {
        // Both objects are unparsable JSON; the listings must skip them and still return only the
        // valid entry.
        put("layers/broken.json", "{\"tags\": 5, \"map\":");
        put("applications/app2/application.json", "{not json");
        // Without clearing the cache the listings could be answered from earlier results and would
        // never read the broken objects.
        metadata.cache.invalidateAll();
        try {
            assertThat(rest.getForObject("/api/layers", List.class)).singleElement().asString().contains("name=roads");
            assertThat(rest.getForObject("/api/applications", List.class)).singleElement().asString().contains("appid=app1");
        } finally {
            // Removed in finally so that a failed assertion still leaves the content bucket as the
            // other tests expect it.
            s3.deleteObject(b -> b.bucket("content").key("layers/broken.json"));
            s3.deleteObject(b -> b.bucket("content").key("applications/app2/application.json"));
        }
    }

    @Test
    void storageUploadReadListAndDelete() {
        ResponseEntity<Map> saved = upload(authorization("38001010000:x"), "a.txt", "hello");
        // The response echoes the form fields plus the stored filename.
        assertThat(saved.getBody()).isEqualTo(Map.of("type", "doc", "id", "7", "file", "a.txt"));
        upload(authorization("38001010000:x"), "b.txt", "world");
        assertThat(rest.getForObject("/api/storage/doc/7", List.class)).containsExactlyInAnyOrder("a.txt", "b.txt");

        ResponseEntity<String> file = rest.getForEntity("/api/storage/doc/7/a.txt", String.class);
        assertThat(file.getBody()).isEqualTo("hello");
        // A repeat GET with If-None-Match set to this ETag must get 304 and the same ETag, so a
        // client can revalidate without downloading again.
        String etag = file.getHeaders().getETag();
        HttpHeaders headers = new HttpHeaders();
        headers.setIfNoneMatch(etag);
        ResponseEntity<String> again = rest.exchange("/api/storage/doc/7/a.txt", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(again.getStatusCode()).isEqualTo(HttpStatus.NOT_MODIFIED);
        assertThat(again.getHeaders().getETag()).isEqualTo(etag);
        assertThat(status("/api/storage/doc/7/none.txt")).isEqualTo(HttpStatus.NOT_FOUND);

        // Deleting one file leaves its sibling; deleting the folder path doc/7 then removes
        // everything under it, which also leaves storage empty for the other tests.
        assertThat(delete("/api/storage/doc/7/a.txt")).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(rest.getForObject("/api/storage/doc/7", List.class)).containsExactly("b.txt");
        assertThat(delete("/api/storage/doc/7")).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(rest.getForObject("/api/storage/doc/7", List.class)).isEmpty();
    }

    @Test
    void storageListsAndDeletesOnlyItsOwnId() {
        // Written straight into the storage bucket; doc/70 starts with the text doc/7, so listing
        // and deleting id 7 must treat the id as a whole path segment and leave this object alone.
        s3.putObject(b -> b.bucket("storage").key("doc/70/c.txt"), RequestBody.fromString("other", StandardCharsets.UTF_8));
        upload(authorization("38001010000:x"), "a.txt", "hello");
        assertThat(rest.getForObject("/api/storage/doc/7", List.class)).containsExactly("a.txt");
        assertThat(delete("/api/storage/doc/7")).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(rest.getForObject("/api/storage/doc/70", List.class)).containsExactly("c.txt");
        // Removes the extra object so later tests find storage empty.
        assertThat(delete("/api/storage/doc/70")).isEqualTo(HttpStatus.NO_CONTENT);
    }

    @Test
    void storageRefusesMissingOrMalformedAuthorization() {
        // A missing header gives 401, while a header that is not Base64, or decodes without a
        // colon, gives 400.
        assertThat(upload(null, "a.txt", "x").getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(upload("not*base64", "a.txt", "x").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(upload(authorization("no-colon"), "a.txt", "x").getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(rest.exchange("/api/storage/doc/7", HttpMethod.DELETE, null, Void.class).getStatusCode())
                .isEqualTo(HttpStatus.UNAUTHORIZED);
        // None of the refused requests may have stored anything.
        assertThat(rest.getForObject("/api/storage/doc/7", List.class)).isEmpty();
    }

    @Test
    void healthIndicatorsAreUp() {
        // The overall status is UP only when every health indicator in this context reports UP.
        assertThat(rest.getForObject("/actuator/health", Map.class)).containsEntry("status", "UP");
    }
}
