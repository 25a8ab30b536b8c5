/*
 * Runs the application against a local introspection server to check the bearer-token filter. It
 * covers missing or malformed headers, inactive and active tokens, what the token cache answers
 * while the server is down, and which paths skip the filter. The server is a static field started
 * before the Spring context, so its port can go into the introspection URL property.
 */
package ee.belbevia.dogis6.content.oauth;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import introspect.IntrospectServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OAuthAuthorizeFilterTest {

    /**
     * Port 0 lets the system pick a free port, which whileServerDown later reuses.
     */
    static HttpServer server = start(0);

    @Autowired
    TestRestTemplate rest;

    static HttpServer start(int port) {
        try {
            // "good" and "other" are the tokens the tests treat as active; every other token is
            // inactive.
            return IntrospectServer.start(port, Set.of("good", "other"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void introspection(DynamicPropertyRegistry registry) throws IOException {
        // The directory is created once, when the method reference is bound, and its path is
        // returned on each lookup.
        registry.add("application.content.root", Files.createTempDirectory("content-")::toString);
        registry.add("application.oauth.introspect.url",
                () -> "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/introspect");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Runs the check with the introspection server down, then starts it again on the same port. */
    static void whileServerDown(Runnable check) {
        // Restarting on the same port keeps the introspection URL already registered with Spring
        // valid.
        int port = server.getAddress().getPort();
        server.stop(0);
        try {
            check.run();
        } finally {
            // Runs in finally, so a failing check still leaves the server up for the other tests.
            server = start(port);
        }
    }

    ResponseEntity<String> get(String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) {
            // The token is sent Base64-encoded, e.g. "good" goes out as "Z29vZA==".
            headers.setBearerAuth(Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.US_ASCII)));
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    @Test
    void missingTokenIsChallengedAndBadHeaderForbidden() {
        ResponseEntity<String> response = get("/api/layers", null);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(response.getHeaders().getFirst(HttpHeaders.WWW_AUTHENTICATE)).isEqualTo("Bearer realm=\"dogis6-proxy\"");
        HttpHeaders headers = new HttpHeaders();
        // The '*' is outside the Base64 alphabet, so decoding fails and the filter answers 403
        // rather than a challenge.
        headers.set(HttpHeaders.AUTHORIZATION, "Bearer not*base64");
        assertThat(rest.exchange("/api/layers", HttpMethod.GET, new HttpEntity<>(headers), String.class).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void inactiveTokenIsInvalidThenForbiddenWithoutAnotherCall() {
        ResponseEntity<String> response = get("/api/layers", "unknown");
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(response.getHeaders().getFirst(HttpHeaders.WWW_AUTHENTICATE)).contains("error=\"invalid_token\"");
        // With the server stopped, the same token still gets 403, which shows the rejection was
        // remembered instead of sent to the server again.
        whileServerDown(() -> assertThat(get("/api/layers", "unknown").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN));
    }

    @Test
    void activeTokenPassesAndIsCachedFailingServerIsServerError() {
        assertThat(get("/api/layers", "good").getStatusCode()).isEqualTo(HttpStatus.OK);
        whileServerDown(() -> {
            // "good" was accepted just before, so the cache answers it. "other" has no cached
            // result, and the failed server call gives 500. This holds only while no other test
            // uses "other".
            assertThat(get("/api/layers", "good").getStatusCode()).isEqualTo(HttpStatus.OK);
            assertThat(get("/api/layers", "other").getStatusCode()).isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR);
        });
    }

    @Test
    void actuatorAndApiDocsAreLeftAloneHealthFollowsTheServer() {
        // Neither request carries a token, so both paths must lie outside the filter.
        assertThat(get("/v3/api-docs", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get("/actuator/health", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Health turns 503 because the OAuth health indicator reports DOWN when it cannot reach
        // the server.
        whileServerDown(() -> assertThat(get("/actuator/health", null).getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE));
    }
}
