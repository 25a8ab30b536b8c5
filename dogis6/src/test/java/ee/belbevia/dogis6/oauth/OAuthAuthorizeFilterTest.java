/*
 * Tests the application's bearer-token check against a local introspection server started with the
 * tokens "good" and "other". The server is started when the class loads, and its port reaches the
 * application through a dynamic property. whileServerDown stops it and restarts it on the same
 * port, so a test can see what the application does without it. Requests go through get, which
 * sends an Authorization header only when one is given, and bearer builds that header from a raw
 * token.
 */
package ee.belbevia.dogis6.oauth;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import introspect.IntrospectServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import org.springframework.http.HttpStatusCode;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class OAuthAuthorizeFilterTest {

    /**
     * Port 0 takes a free port. The server must exist before introspection reads its port, which
     * is why it is started in the field initializer.
     */
    static HttpServer server = start(0);

    @Autowired
    TestRestTemplate rest;

    static HttpServer start(int port) {
        try {
            return IntrospectServer.start(port, Set.of("good", "other"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void introspection(DynamicPropertyRegistry registry) {
        // The supplier builds the URL from the current port. Restarts reuse that port, so the URL
        // stays valid for the whole test class.
        registry.add("application.oauth.introspect.url",
                () -> "http://127.0.0.1:" + server.getAddress().getPort() + "/oauth/introspect");
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    /** Runs the check with the introspection server down, then starts it again on the same port. */
    static void whileServerDown(Runnable check) {
        // The port is captured before stopping, because the application was configured with this
        // URL only once.
        int port = server.getAddress().getPort();
        server.stop(0);
        try {
            check.run();
        } finally {
            // The restart is in finally, so later tests still find a server even when the check
            // fails.
            server = start(port);
        }
    }

    ResponseEntity<String> get(String path, String authorization) {
        HttpHeaders headers = new HttpHeaders();
        if (authorization != null) {
            headers.set(HttpHeaders.AUTHORIZATION, authorization);
        }
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    static String bearer(String token) {
        // For example, bearer("good") gives "Bearer Z29vZA==".
        return "Bearer " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void missingOrOtherSchemeIsChallenged() {
        // The three cases are no header, a Basic header, and a valid token under the lowercase
        // scheme "bearer"; substring(7) drops "Bearer " and keeps only the encoded part. Each case
        // must get the challenge, so the scheme is expected to match case-sensitively.
        for (String header : new String[] {null, "Basic dXNlcjpwdw==", "bearer " + bearer("good").substring(7)}) {
            ResponseEntity<String> response = get("/api/organizations", header);
            assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
            assertThat(response.getHeaders().getFirst(HttpHeaders.WWW_AUTHENTICATE)).isEqualTo("Bearer realm=\"dogis6-proxy\"");
        }
    }

    @Test
    void headerThatIsNotBase64IsForbidden() {
        // '*' is outside the base64 alphabet, so the header is refused with 403 rather than
        // challenged with 401.
        assertThat(get("/api/organizations", "Bearer not*base64").getStatusCode()).isEqualTo(HttpStatus.FORBIDDEN);
    }

    @Test
    void inactiveTokenIsInvalidThenForbiddenWithoutAnotherCall() {
        ResponseEntity<String> response = get("/api/organizations", bearer("unknown"));
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
        assertThat(response.getHeaders().getFirst(HttpHeaders.WWW_AUTHENTICATE)).contains("error=\"invalid_token\"");
        // With the server stopped, this second request gets 403 instead of 500. That shows the
        // earlier inactive answer was kept and no introspection call was made.
        whileServerDown(() -> assertThat(get("/api/organizations", bearer("unknown")).getStatusCode())
                .isEqualTo(HttpStatus.FORBIDDEN));
    }

    @Test
    void activeTokenPassesAndIsCached() {
        assertThat(get("/api/organizations", bearer("good")).getStatusCode()).isEqualTo(HttpStatus.OK);
        // A 200 while the server is down can only come from the cached active result.
        whileServerDown(() -> assertThat(get("/api/organizations", bearer("good")).getStatusCode()).isEqualTo(HttpStatus.OK));
    }

    @Test
    void failingServerAnswersServerError() {
        // "other" is active on the server but is not requested anywhere else, so nothing is cached
        // for it, and the failed introspection call must surface as 500.
        whileServerDown(() -> assertThat(get("/api/organizations", bearer("other")).getStatusCode())
                .isEqualTo(HttpStatus.INTERNAL_SERVER_ERROR));
    }

    @Test
    void actuatorAndApiDocsAreLeftAlone() {
        // Neither request carries a header, yet both succeed, so these paths are expected to skip
        // the token check.
        assertThat(get("/v3/api-docs", null).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(get("/actuator/info", null).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void healthIndicatorFollowsTheServer() {
        // The up status is read before the server stops and asserted only afterwards.
        HttpStatusCode up = get("/actuator/health", null).getStatusCode();
        whileServerDown(() -> assertThat(get("/actuator/health", null).getStatusCode()).isEqualTo(HttpStatus.SERVICE_UNAVAILABLE));
        assertThat(up).isEqualTo(HttpStatus.OK);
    }
}
