/*
 * Exposes three read-only JSON endpoints under FileController.API_ROOT that return application,
 * layer and dictionary metadata lists from MetadataServices. Each handler only forwards to one of
 * the service's cached getters and wraps the list in a 200 response. Any exception is logged with
 * its stack trace and turned into an empty 500 response, so service failures never reach the
 * client as an error body.
 */
package ee.belbevia.dogis6.content.controller;

import ee.belbevia.dogis6.content.model.ApplicationMetadata;
import ee.belbevia.dogis6.content.model.DictionaryMetadata;
import ee.belbevia.dogis6.content.model.LayerMetadata;
import ee.belbevia.dogis6.content.service.MetadataServices;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = FileController.API_ROOT)
public class MetadataController {
    private final Logger logger = LoggerFactory.getLogger(MetadataController.class);
    /**
     * Supplied by Spring through the constructor and shared by all three handlers, which hold no
     * other state.
     */
    private final MetadataServices service;

    protected MetadataController(MetadataServices service) {
        this.service = service;
    }

    @GetMapping(value = "/applications", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Applications metadata", description = "Returns applications metadata", operationId = "applications", tags = "application")
    @ApiResponses({
            // Only 200 and 500 are documented because these handlers produce no other status
            // themselves.
            @ApiResponse(
                    responseCode = "200",
                    description = "Applications metadata"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Internal server exception",
                    content = @Content
            )
    })
    public ResponseEntity<List<ApplicationMetadata>> getApplications() {
        try {
            // The controller neither copies nor filters the list; whatever getCachedApplications
            // returns is serialized as is.
            return ResponseEntity.ok(service.getCachedApplications());
        } catch (Exception ex) {
            // Catching Exception covers every runtime failure from the service; the message and
            // stack trace go to the log so the 500 response can stay empty.
            logger.error(ex.getMessage(), ex);
            // build() sends no body, which matches the empty @Content declared for the 500
            // response.
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @GetMapping(value = "/layers", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Layers metadata", description = "Returns layers metadata", operationId = "applications", tags = "layer")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Layers metadata"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Internal server exception",
                    content = @Content
            )
    })
    public ResponseEntity<List<LayerMetadata>> getLayers() {
        try {
            // Same pattern as getApplications: the cached layers on success, an empty 500 on any
            // exception.
            return ResponseEntity.ok(service.getCachedLayers());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @GetMapping(value = "/dictionaries", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Dictionaries metadata", description = "Returns dictionaries metadata", operationId = "dictionaries", tags = "dictionary")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Dictionaries metadata"
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Internal server exception",
                    content = @Content
            )
    })
    public ResponseEntity<List<DictionaryMetadata>> getDictionaries() {
        try {
            // Same pattern again, this time for the cached dictionaries.
            return ResponseEntity.ok(service.getCachedDictionaries());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
