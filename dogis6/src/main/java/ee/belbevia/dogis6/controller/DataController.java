/*
 * Serves four JSON endpoints under /api. Each handler passes its work straight to an injected
 * AuthDataService and adds no logic of its own. The three GET handlers return the service's lists
 * as the response body. The POST handler passes the path user ID and the request body to the
 * service, then replies 202 Accepted with an empty body. The Swagger annotations only describe the
 * endpoints in generated API docs.
 */
package ee.belbevia.dogis6.controller;

import ee.belbevia.dogis6.model.OrganizationName;
import ee.belbevia.dogis6.model.RegistrationInfo;
import ee.belbevia.dogis6.model.ResourceAuthority;
import ee.belbevia.dogis6.model.UserAuthority;
import ee.belbevia.dogis6.service.AuthDataService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class DataController {

    /**
     * The data source for every endpoint, set once by the constructor and never replaced.
     */
    private final AuthDataService service;

    /**
     * As the sole constructor, Spring uses it to inject the AuthDataService bean even though it is
     * protected.
     */
    protected DataController(AuthDataService service) {
        this.service = service;
    }

    @GetMapping(value = "/api/secured-resources", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "List of all secured resources", description = "Returns list of all secured resources", operationId = "resources", tags = "api")
    @ApiResponse(responseCode = "200", description = "All secured resources")
    public List<ResourceAuthority> getManagedResources() {
        // Jackson serializes the list as a JSON array of objects with keys "resource" and "type".
        return this.service.getManagedResources();
    }

    @GetMapping(value = "/api/organizations", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "List of all organizations", description = "Returns list of all organizations", operationId = "organizations", tags = "api")
    @ApiResponse(responseCode = "200", description = "All organizations")
    public List<OrganizationName> getOrganizations() {
        return this.service.getOrganizations();
    }

    @GetMapping(value = "/api/authority/{userId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "List of user's authorities", description = "Returns list of user's authorities", operationId = "authority", tags = "api")
    @ApiResponse(responseCode = "200", description = "User's authorities")
    public List<UserAuthority> getUserAuthority(
            @Schema(description = "User ID") @PathVariable String userId
    ) {
        // The path segment reaches the service unchecked, so an unknown ID gets whatever the
        // implementation returns for it.
        return this.service.getUserAuthorities(userId);
    }

    @PostMapping(value = "/api/register/{userId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Registers user session id", description = "Registers user session id and when needed registers new user", operationId = "register", tags = "api")
    @ApiResponse(responseCode = "202", description = "Registered")
    public ResponseEntity<Void> registerSession(
            @Schema(description = "User info") @RequestBody RegistrationInfo registration,
            @Schema(description = "User ID") @PathVariable String userId) {
        // If the service throws, the exception propagates and the 202 below is never sent. With
        // the interface's empty default, nothing is stored and 202 is still returned.
        this.service.registerUserSession(userId, registration);
        return ResponseEntity.accepted().build();
    }
}
