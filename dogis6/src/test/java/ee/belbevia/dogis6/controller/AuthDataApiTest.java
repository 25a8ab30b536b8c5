/*
 * Exercises the authorization data endpoints over HTTP against the database. It also checks the
 * generated OpenAPI document, the CORS and cache headers, and the actuator endpoints. Before each
 * test the three tables are emptied and refilled in one transaction, so every test sees the same
 * rows. The WebFlux test calls the same data through router functions bound directly, without the
 * running server.
 */
package ee.belbevia.dogis6.controller;

import static org.assertj.core.api.Assertions.assertThat;

import ee.belbevia.dogis6.router.AuthRouters;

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
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AuthDataApiTest {

    @Autowired
    TestRestTemplate rest;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    TransactionTemplate tx;
    @Autowired
    AuthRouters routers;

    @BeforeEach
    void rows() {
        // One transaction, so a failing insert leaves no half-filled tables.
        tx.executeWithoutResult(s -> {
            // user_authority is emptied first because its rows name resources in secured_resource.
            jdbc.update("DELETE FROM user_authority");
            jdbc.update("DELETE FROM secured_resource");
            jdbc.update("DELETE FROM organization");
            jdbc.update("INSERT INTO secured_resource VALUES ('roads', 'layer'), ('parcels', 'layer'), ('atlas', 'application')");
            // Inserted out of name order, so the organizations test proves the service sorts by
            // name.
            jdbc.update("INSERT INTO organization VALUES ('B1', 'Beta'), ('A1', 'Alpha')");
            // u1 gets one resource with both flags null and one with flags set; u2's row checks
            // that other users' authorities are filtered out.
            jdbc.update("INSERT INTO user_authority VALUES ('u1', 'roads', true, false), ('u1', 'atlas', null, null), ('u2', 'parcels', true, true)");
        });
    }

    @Test
    void securedResources() {
        // Sorted by resource name, not insertion order.
        assertThat(rest.getForObject("/api/secured-resources", List.class)).containsExactly(
                Map.of("resource", "atlas", "type", "application"),
                Map.of("resource", "parcels", "type", "layer"),
                Map.of("resource", "roads", "type", "layer"));
    }

    @Test
    void organizations() {
        assertThat(rest.getForObject("/api/organizations", List.class)).containsExactly(
                Map.of("code", "A1", "name", "Alpha"), Map.of("code", "B1", "name", "Beta"));
    }

    @Test
    void userAuthoritiesAreTheUsersOnly() {
        // Null flags produce no data or geometry keys at all, since Map equality needs the entries
        // to match exactly.
        assertThat(rest.getForObject("/api/authority/u1", List.class)).containsExactly(
                Map.of("resource", "atlas", "type", "application"),
                Map.of("resource", "roads", "type", "layer", "data", true, "geometry", false));
        // An unknown user gets an empty list, not 404.
        assertThat(rest.getForObject("/api/authority/nobody", List.class)).isEmpty();
    }

    @Test
    void webFluxRoutesAnswerTheSameData() {
        // Binds the three router functions directly so they answer without a server; the same rows
        // must come back in the same order as on the REST routes.
        WebTestClient client = WebTestClient.bindToRouterFunction(routers.getManagedResources()
                .and(routers.getOrganizations()).and(routers.getUserAuthority())).build();
        client.get().uri("/api/secured-resources").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$[0].resource").isEqualTo("atlas").jsonPath("$.length()").isEqualTo(3);
        client.get().uri("/api/organizations").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$[0].code").isEqualTo("A1").jsonPath("$[1].name").isEqualTo("Beta");
        client.get().uri("/api/authority/u2").exchange().expectStatus().isOk()
                .expectBody().jsonPath("$[0].resource").isEqualTo("parcels").jsonPath("$.length()").isEqualTo(1);
    }

    @Test
    void registerAnswersAccepted() {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        // The body is an empty JSON object because RegistrationInfo has no fields; the user id
        // comes from the path.
        ResponseEntity<Void> response = rest.postForEntity("/api/register/u1", new HttpEntity<>("{}", headers), Void.class);
        assertThat(response.getStatusCode()).isEqualTo(HttpStatus.ACCEPTED);
    }

    @Test
    void openApiDocumentAndSwaggerUi() {
        Map<?, ?> doc = rest.getForObject("/v3/api-docs", Map.class);
        // The title comes from OpenAPIConfiguration: the artifact name from build info plus "
        // API".
        assertThat(((Map<?, ?>) doc.get("info")).get("title")).isEqualTo("dogis6 API");
        assertThat(((Map<?, ?>) doc.get("paths")).keySet()).asString().contains("/api/bookmark/{key}", "/api/secured-resources", "/api/register/{userId}");
        Map<?, ?> authority = (Map<?, ?>) ((Map<?, ?>) doc.get("paths")).get("/api/authority/{userId}");
        assertThat(((Map<?, ?>) authority.get("get")).get("operationId")).isEqualTo("authority");
        assertThat(rest.getForEntity("/swagger-ui/index.html", String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void apiAnswersNoCacheAndCors() {
        HttpHeaders headers = new HttpHeaders();
        // Sending an Origin header makes this a cross-origin request, so the CORS response header
        // is present to check.
        headers.setOrigin("http://example.org");
        ResponseEntity<String> response = rest.exchange("/api/organizations", HttpMethod.GET, new HttpEntity<>(headers), String.class);
        assertThat(response.getHeaders().getCacheControl()).isEqualTo("no-cache");
        assertThat(response.getHeaders().getAccessControlAllowOrigin()).isEqualTo("*");
    }

    @Test
    void actuatorHealthAndInfo() {
        assertThat(rest.getForObject("/actuator/health", Map.class)).containsEntry("status", "UP");
        // The build section must exist so that OpenAPIConfiguration gets real build values and not
        // its placeholders.
        assertThat(((Map<?, ?>) rest.getForObject("/actuator/info", Map.class).get("build")).get("artifact")).isEqualTo("dogis6");
    }
}
