/*
 * Serves stored JSON descriptions of layers, applications and dictionaries, and raw application
 * files, under /api. Each handler only turns its path variables into a StoredContent key, through
 * ContentServices or directly for files. It then hands that key to response(), which reads the
 * cached resource and maps the outcome to 200, 404 or 500. The OpenAPI annotations document those
 * three codes for every endpoint.
 */
package ee.belbevia.dogis6.content.controller;

import ee.belbevia.dogis6.content.exceptions.NotFoundException;
import ee.belbevia.dogis6.content.model.ContentResource;
import ee.belbevia.dogis6.content.model.StoredContent;
import ee.belbevia.dogis6.content.service.ContentServices;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(path = FileController.API_ROOT)
public class FileController {
    public final static String API_ROOT = "/api";
    private final Logger logger = LoggerFactory.getLogger(FileController.class);
    /**
     * Shared content service; it also owns the content cache that response() reads from.
     */
    private final ContentServices service;

    protected FileController(ContentServices service) {
        this.service = service;
    }

    @GetMapping(value = "/layer/{name}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Returns the layer description", operationId = "layer", tags = "layer")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Layer description",
                    content = @Content(schema = @Schema(type = "object"))
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Unknown layer",
                    content = @Content
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Internal server exception",
                    content = @Content
            )
    })
    public ResponseEntity<InputStreamResource> getLayer(
            @PathVariable String name
    ) {
        // Example: name "roads" becomes path "layers" with file name "roads.json".
        return response(service.getLayerStoredContent(name), MediaType.APPLICATION_JSON);
    }


    @GetMapping(value = "/application/{appid}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Returns the application description", operationId = "application", tags = "application")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Application description",
                    content = @Content(schema = @Schema(type = "object"))
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Unknown application",
                    content = @Content
            ),
            @ApiResponse(
                    responseCode = "500",
                    description = "Internal server exception",
                    content = @Content
            )
    })
    public ResponseEntity<InputStreamResource> getApplication(
            @PathVariable String appid
    ) {
        // Example: appid "app1" reads "application.json" under path "applications/app1".
        return response(service.getApplicationStoredContent(appid), MediaType.APPLICATION_JSON);
    }

    @GetMapping(value = "/file/{appid}/{file}")
    @Operation(summary = "Returns the application file", operationId = "file", tags = "application")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "Application file",
                    content = @Content(mediaType = "*/*")
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Unknown application or file",
                    content = @Content)
            ,
            @ApiResponse(
                    responseCode = "500",
                    description = "Internal server exception",
                    content = @Content
            )
    })
    public ResponseEntity<InputStreamResource> getFile(
            @PathVariable String appid,
            @PathVariable String file
    ) {
        // Builds the key without ContentServices: appid "app1" and file "style.css" give path
        // "applications/app1" and name "style.css". The null media type makes response() use the
        // type derived from the file name, which is application/octet-stream for unknown
        // extensions such as .css.
        return response(new StoredContent(ContentServices.APPPREFIX + appid, file), null);
    }

    @GetMapping(value = "/dictionary/{name}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Returns the dictionary", operationId = "dictionary", tags = "dictionary")
    @ApiResponses({
            @ApiResponse(
                    responseCode = "200",
                    description = "The dictionary",
                    content = @Content(schema = @Schema(type = "object"))
            ),
            @ApiResponse(
                    responseCode = "404",
                    description = "Unknown dictionary",
                    content = @Content)
            ,
            @ApiResponse(
                    responseCode = "500",
                    description = "Internal server exception",
                    content = @Content
            )
    })
    public ResponseEntity<InputStreamResource> getDictionary(
            @PathVariable String name
    ) {
        // Example: name "et" reads "et.json" under path "dictionary".
        return response(service.getDictionaryStoredContent(name), MediaType.APPLICATION_JSON);
    }

    /**
     * A non-null mediaType overrides the resource's own type. The three JSON endpoints pass JSON,
     * and getFile passes null.
     */
    protected ResponseEntity<InputStreamResource> response(StoredContent content, MediaType mediaType) {
        try {
            // Content absent from the store surfaces here as NotFoundException. Read or load
            // failures arrive wrapped in IOException and reach the generic branch.
            ContentResource resource = service.getCachedResource(content);
            HttpHeaders headers = new HttpHeaders();
            // The length comes from the cached resource. The dictionary test expects it to exclude
            // a dropped byte order mark, so it describes the bytes actually sent.
            headers.setContentLength(resource.contentLength());
            headers.setContentType(null == mediaType ? resource.mediaType() : mediaType);
            // Each call opens a fresh stream over the cached bytes, so concurrent requests for one
            // file do not share a read position.
            return new ResponseEntity<>(new InputStreamResource(resource.inputStream()), headers, HttpStatus.OK);
        } catch (NotFoundException ex) {
            // Caught ahead of the generic branch, so missing content becomes a bare 404 without
            // logging.
            return ResponseEntity.notFound().build();
        } catch (Exception ex) {
            // Any other failure is logged with its stack trace and answered with an empty 500.
            logger.error(ex.getMessage(), ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
