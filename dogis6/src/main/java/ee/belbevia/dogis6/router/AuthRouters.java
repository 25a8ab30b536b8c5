/*
 * Serves three read-only JSON GET endpoints over the authorization data held by AuthDataService,
 * each declared as its own RouterFunction bean that Spring combines into the routing table. Every
 * handler calls the shared service when a request matches and writes the returned value as a 200
 * body. The RouterOperation annotations only feed springdoc's OpenAPI description. Matching is
 * done by the RequestPredicates paths, so each path appears twice and the two copies must stay
 * identical for the docs to describe the real routes.
 */
package ee.belbevia.dogis6.router;

import ee.belbevia.dogis6.model.OrganizationName;
import ee.belbevia.dogis6.model.ResourceAuthority;
import ee.belbevia.dogis6.model.UserAuthority;
import ee.belbevia.dogis6.service.AuthDataService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import org.springdoc.core.annotations.RouterOperation;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

@Configuration
public class AuthRouters {

    /**
     * The only state in the class; all three handler lambdas capture it, and it is called on every
     * matching request rather than once at startup.
     */
    private final AuthDataService service;

    /**
     * Spring fills this through the single constructor when it builds the configuration, before
     * any of the route beans below are created.
     */
    public AuthRouters(AuthDataService service) {
        this.service = service;
    }

	// @formatter:off
    @Bean
    @RouterOperation(
            path = "/api/secured-resources",
            method = RequestMethod.GET,
            operation = @Operation(
                    summary = "Returns list of all secured resources",
                    operationId = "secured",
                    tags = "api",
                    responses = @ApiResponse(
                            responseCode = "200",
                            description = "All secured resources",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON_VALUE,
                                    array = @ArraySchema(
                                            schema = @Schema(
                                                    implementation = ResourceAuthority.class
                                            )
                                    )
                            )

                    )
            )
    )
	// @formatter:on
    public RouterFunction<ServerResponse> getManagedResources() {
        // The service's list is the body, written as a JSON array of ResourceAuthority; an empty
        // list is still 200 with an empty array, and a service error fails the request before any
        // status is chosen.
        return RouterFunctions.route(RequestPredicates.GET("/api/secured-resources"), req -> ServerResponse.ok().bodyValue(service.getManagedResources()));
    }

	// @formatter:off
    @Bean
    @RouterOperation(
            path = "/api/organizations",
            method = RequestMethod.GET,
            operation = @Operation(
                    summary = "Returns list of all organizations",
                    operationId = "organizations",
                    tags = "api",
                    responses = @ApiResponse(
                            responseCode = "200",
                            description = "All organizations",
                            content = @Content(
                                    mediaType = MediaType.APPLICATION_JSON_VALUE,
                                    array = @ArraySchema(
                                            schema = @Schema(
                                                    implementation = OrganizationName.class
                                            )
                                    )
                            )
                    )
            )
    )
	// @formatter:on
    public RouterFunction<ServerResponse> getOrganizations() {
        // bodyValue takes an already computed object, so getOrganizations runs as soon as the
        // request matches, not when the response is subscribed; the result is documented as an
        // array of OrganizationName, and an empty result is still a 200.
        return RouterFunctions.route(RequestPredicates.GET("/api/organizations"), req -> ServerResponse.ok().bodyValue(service.getOrganizations()));
    }

	// @formatter:off
    @Bean
    @RouterOperation(
            path = "/api/authority/{userId}",
            method = RequestMethod.GET,
            operation = @Operation(
                    summary = "Returns list of user's authorities",
                    operationId = "authority",
                    tags = "api",
                    parameters = @Parameter(in = ParameterIn.PATH, name = "userId", description = "User Id"),
                    responses = @ApiResponse(
                            responseCode = "200",
                            description = "User's authorities",
                            content = @Content(mediaType = MediaType.APPLICATION_JSON_VALUE, array = @ArraySchema(schema = @Schema(implementation = UserAuthority.class)))
                    )
            )
    )
	// @formatter:on
    public RouterFunction<ServerResponse> getUserAuthority() {
        // The {userId} segment in the predicate and the name given to pathVariable must match,
        // since pathVariable throws when the variable is absent. For GET /api/authority/42 the
        // string "42" reaches the service unchanged, with no parsing or validation. A request to
        // /api/authority with no segment matches no route here.
        return RouterFunctions.route(RequestPredicates.GET("/api/authority/{userId}"), req -> ServerResponse.ok().bodyValue(service.getUserAuthorities(req.pathVariable("userId"))));
    }
}
