/*
 * Tests the bookmark endpoints over HTTP against the bookmark table, which is emptied before each
 * test. save() posts a full bookmark, send() issues any JSON request and returns only its status,
 * and keys() reduces a list response to its key values in order. Reads record their use and
 * deletes finish in the background. The tests of those two poll with Awaitility for up to ten
 * seconds instead of asserting at once.
 */
package ee.belbevia.dogis6.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BookmarksApiTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    TransactionTemplate tx;

    @BeforeEach
    void clean() {
        tx.executeWithoutResult(s -> jdbc.update("DELETE FROM bookmark"));
    }

    HttpStatusCode send(HttpMethod method, String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // TestRestTemplate returns 4xx statuses rather than throwing, so callers can assert on
        // them.
        return rest.exchange(path, method, new HttpEntity<>(json, headers), String.class).getStatusCode();
    }

    HttpStatusCode save(String key, String title, String owner, String group) {
        // Fills the text block by position; title, owner and group go in unescaped, so they must
        // not hold quotes or backslashes. A null group becomes the bare JSON literal null and any
        // other value is quoted, so g1 gives "group": "g1". The value field is JSON inside a
        // string, sent as {\"zoom\": 3}.
        return send(HttpMethod.POST, "/api/bookmark/" + key, """
                {"application": "app1", "title": "%s", "comment": "note", "value": "{\\"zoom\\": 3}", "owner": "%s", "group": %s}"""
                .formatted(title, owner, group == null ? "null" : '"' + group + '"'));
    }

    List<Object> keys(String path) {
        return rest.getForObject(path, List.class).stream().map(m -> ((Map<?, ?>) m).get("key")).toList();
    }

    @Test
    void saveAndReadBookmark() {
        assertThat(save("k1", "Roads", "u1", null)).isEqualTo(HttpStatus.NO_CONTENT);
        // The stored value is read back under the name bookmark, not value.
        assertThat(rest.getForObject("/api/bookmark/k1", Map.class)).containsEntry("application", "app1")
                .containsEntry("title", "Roads").containsEntry("comment", "note").containsEntry("bookmark", "{\"zoom\": 3}");
    }

    @Test
    void existingKeyIsRefusedAndKept() {
        save("k1", "Roads", "u1", null);
        // A second POST to a used key is refused with 400 and must not overwrite the first
        // bookmark.
        assertThat(save("k1", "Other", "u2", null)).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(rest.getForObject("/api/meta/k1", Map.class)).containsEntry("title", "Roads").containsEntry("owner", "u1");
    }

    @Test
    void readingMarksUseInBackground() {
        save("k1", "Roads", "u1", null);
        // A new bookmark has count 0 and no lastused entry until it is read.
        assertThat(rest.getForObject("/api/meta/k1", Map.class)).containsEntry("count", 0).doesNotContainKey("lastused");
        rest.getForObject("/api/bookmark/k1", Map.class);
        // The read returns before the use is recorded, so the count is polled until it reaches 1.
        await().atMost(Duration.ofSeconds(10))
                .until(() -> Integer.valueOf(1).equals(rest.getForObject("/api/meta/k1", Map.class).get("count")));
        assertThat(rest.getForObject("/api/meta/k1", Map.class)).containsKey("lastused");
    }

    @Test
    void metadata() {
        save("k1", "Roads", "u1", "g1");
        // The metadata view carries key, group and creation stamp but not the stored value.
        assertThat(rest.getForObject("/api/meta/k1", Map.class)).containsEntry("key", "k1").containsEntry("group", "g1")
                .containsKey("stampcre").doesNotContainKey("value");
    }

    @Test
    void unknownKeyIsNotFound() {
        assertThat(rest.getForEntity("/api/bookmark/none", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(rest.getForEntity("/api/meta/none", String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
        // PUT to a missing key is 404, so it never creates a bookmark.
        assertThat(send(HttpMethod.PUT, "/api/bookmark/none", "{\"application\": \"a\", \"value\": \"{}\"}")).isEqualTo(HttpStatus.NOT_FOUND);
        assertThat(send(HttpMethod.PUT, "/api/title/none", "{\"title\": \"t\"}")).isEqualTo(HttpStatus.NOT_FOUND);
    }

    @Test
    void updateChangesApplicationAndValueOnly() {
        save("k1", "Roads", "u1", null);
        // PUT on bookmark replaces application and value, while the title and comment set at
        // creation stay.
        assertThat(send(HttpMethod.PUT, "/api/bookmark/k1", "{\"application\": \"app2\", \"value\": \"{}\"}")).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(rest.getForObject("/api/bookmark/k1", Map.class)).containsEntry("application", "app2")
                .containsEntry("bookmark", "{}").containsEntry("title", "Roads").containsEntry("comment", "note");
    }

    @Test
    void titleChangesTitleAndCommentOnly() {
        save("k1", "Roads", "u1", null);
        assertThat(send(HttpMethod.PUT, "/api/title/k1", "{\"title\": \"Rivers\", \"comment\": \"new\"}")).isEqualTo(HttpStatus.NO_CONTENT);
        assertThat(rest.getForObject("/api/bookmark/k1", Map.class)).containsEntry("title", "Rivers")
                .containsEntry("comment", "new").containsEntry("application", "app1").containsEntry("bookmark", "{\"zoom\": 3}");
        // A title change also sets the update stamp.
        assertThat(rest.getForObject("/api/meta/k1", Map.class)).containsKey("stampupd");
    }

    @Test
    void deleteInBackground() {
        save("k1", "Roads", "u1", null);
        // The DELETE answers 204 at once while the row goes later, so its absence is awaited.
        assertThat(rest.exchange("/api/bookmark/k1", HttpMethod.DELETE, null, Void.class).getStatusCode()).isEqualTo(HttpStatus.NO_CONTENT);
        await().atMost(Duration.ofSeconds(10))
                .until(() -> rest.getForEntity("/api/meta/k1", String.class).getStatusCode() == HttpStatus.NOT_FOUND);
    }

    @Test
    void userListLeavesGroupedOutAndOrdersByTitleIgnoringCase() {
        save("k1", "beta", "u1", null);
        save("k2", "Alpha", "u1", null);
        save("k3", "Gamma", "u1", "g1");
        save("k4", "Delta", "u2", null);
        // Only u1's bookmarks without a group are listed, Alpha before beta; k3 is left out for
        // its group and k4 for its owner.
        assertThat(keys("/api/user/u1")).containsExactly("k2", "k1");
    }

    @Test
    void groupListHoldsEveryOwnersGroupBookmarks() {
        save("k1", "beta", "u1", "g1");
        save("k2", "Alpha", "u2", "g1");
        save("k3", "Gamma", "u1", "g2");
        // The group list holds both owners' g1 bookmarks, Alpha before beta, and none from g2.
        assertThat(keys("/api/group/g1")).containsExactly("k2", "k1");
    }
}
