/*
 * Provides REST endpoints under /api/storage that upload, download, list and delete files kept by
 * StorageService, addressing each file by a StorageItemKey of type, id and file name. The
 * controller exists only when spring.content.s3.storage is set and a StorageService bean is
 * present. Upload and delete require a non-blank X-D6-Authorization header. Upload also decodes
 * that header and passes the part before the first colon to the service as the caller's id code.
 * Downloads support conditional requests: If-None-Match goes to the service, and the handler
 * answers 304 when no stream comes back.
 */
package ee.belbevia.dogis6.content.controller;

import ee.belbevia.dogis6.content.model.StorageItemKey;
import ee.belbevia.dogis6.content.service.StorageService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import jakarta.servlet.http.HttpServletResponse;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

@RestController
@RequestMapping(path = "/api")
@ConditionalOnExpression("'${spring.content.s3.storage:}'!=''")
@ConditionalOnBean(StorageService.class)
public class StorageController {
    /**
     * Read by the upload handler and both delete handlers; it is optional at binding so a missing
     * value gives 401 here and not a framework 400.
     */
    private final static String AUTHORIZATION_NAME = "X-D6-Authorization";
    /**
     * Lets clients cache a file but forces them to revalidate it with its ETag on every use.
     */
    private final static String MAX_AGE_0 = "max-age=0, must-revalidate";
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private final StorageService service;

    public StorageController(StorageService service) {
        this.service = service;
    }

    @PostMapping(value = "/storage", consumes = MediaType.MULTIPART_FORM_DATA_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "", operationId = "storage-up", tags = "api")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "File key"),
            @ApiResponse(responseCode = "500", description = "Server error", content = @Content)
    })
    public ResponseEntity<StorageItemKey> handleFileUpload(@RequestParam MultipartFile file,
                                                           @RequestParam String type, @RequestParam String id,
                                                           @RequestHeader(name = AUTHORIZATION_NAME, required = false) String auth) {
        // Blank means null, empty or whitespace only; such requests stop here with 401 before any
        // decoding.
        if (StringUtils.isBlank(auth)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED.value()).build();
        }

        String idCode;
        String decoded;
        int colon;
        // Declared outside the try so the finally block can remove the temp file whichever way the
        // upload ends.
        Path path = null;
        try {
            // header value is Base64 of "idCode:..."
            decoded = new String(Base64.getDecoder().decode(auth), StandardCharsets.UTF_8);
            colon = decoded.indexOf(':');
            // colon <= 0 rejects both a missing colon (-1) and an empty id code (colon at index
            // 0); for example, decoded "x:y" gives colon 1 and idCode "x".
            if (colon <= 0) {
                logger.warn("auth: malformed header value");
                return ResponseEntity.status(HttpStatus.BAD_REQUEST.value()).build();
            }
            idCode = decoded.substring(0, colon);
        } catch (IllegalArgumentException e) {
            logger.warn("auth: header value is not Base64");
            return ResponseEntity.status(HttpStatus.BAD_REQUEST.value()).build();
        }

        try {
            if (file.isEmpty()) {
                logger.info("No file");
                return ResponseEntity.badRequest().build();
            }

            Resource resource = file.getResource();
            // The upload is copied to a temp file first because saveFile takes a Path and not a
            // stream.
            path = Files.createTempFile("storage-", resource.getFilename());
            try (InputStream in = resource.getInputStream()) {
                // REPLACE_EXISTING is needed because createTempFile has already created an empty
                // file at this path.
                Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
            }

            // The key reuses the uploaded file's own name, and the same key object is returned to
            // the client on success.
            StorageItemKey key = new StorageItemKey(type, id, resource.getFilename());
            service.saveFile(key, path, idCode);

            return ResponseEntity.ok(key);
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        } finally {
            // path stays null if the request fails before the temp file exists, as with an empty
            // upload; deleteQuietly does not throw on errors.
            if (null != path) {
                FileUtils.deleteQuietly(path.toFile());
            }
        }
    }

    @GetMapping(value = "/storage/{type}/{id}/{file}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Retrieves the file", operationId = "storage-file", tags = "api")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "The file"),
            @ApiResponse(responseCode = "404", description = "Not found", content = @Content),
            @ApiResponse(responseCode = "500", description = "Server error", content = @Content)
    })
    public void getFile(@PathVariable String type, @PathVariable String id, @PathVariable String file,
                        @RequestHeader(name = "If-None-Match", required = false) String etag,
                        HttpServletResponse response) {
        try {
            StorageItemKey key = new StorageItemKey(type, id, file);
            // The client's ETag goes to the service, and this handler treats a FileData whose
            // file() is null as not modified.
            StorageService.FileData data = service.getResource(key, etag);
            // Both headers are set on 304 and 200 alike, so the client always holds the current
            // ETag to send next time.
            response.addHeader("Cache-Control", MAX_AGE_0);
            response.addHeader("ETag", data.attrib().eTag());
            if (data.file() == null) {
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            } else {
                response.setContentType(data.attrib().contentType());
                response.setContentLengthLong(data.attrib().contentLength());
                // try-with-resources closes the S3 stream and releases its connection even if
                // copying to the client fails.
                try (ResponseInputStream<GetObjectResponse> in = data.file()) {
                    IOUtils.copy(in, response.getOutputStream());
                }
            }
        } catch (NoSuchKeyException e) {
            response.setStatus(HttpStatus.NOT_FOUND.value());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
        }
    }

    @GetMapping(value = "/storage/{type}/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Gets items files list", operationId = "storage-files", tags = "api")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "200", description = "File names list"),
            @ApiResponse(responseCode = "500", description = "Server error", content = @Content)
    })
    public ResponseEntity<List<String>> getFiles(@PathVariable String type, @PathVariable String id) {
        try {
            // A null file name leaves only type and id in the key, which the service uses to list
            // that item's file names.
            StorageItemKey key = new StorageItemKey(type, id, null);
            return ResponseEntity.ok(service.getFiles(key));
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }

    @DeleteMapping(value = "/storage/{type}/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Deletes items files", operationId = "storage-files", tags = "api")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Files deleted", content = @Content),
            @ApiResponse(responseCode = "500", description = "Server error", content = @Content)
    })
    public ResponseEntity<Void> deleteFiles(@PathVariable String type, @PathVariable String id,
                                            @RequestHeader(name = AUTHORIZATION_NAME, required = false) String authorized) {
        // Delegates with a null file name, so the key carries only type and id while the header
        // check and error handling are shared with the single-file variant.
        return deleteFiles(type, id, null, authorized);
    }

    @DeleteMapping(value = "/storage/{type}/{id}/{file}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Operation(summary = "Deletes items files", operationId = "storage-files", tags = "api")
    @ApiResponses(value = {
            @ApiResponse(responseCode = "204", description = "Files deleted", content = @Content),
            @ApiResponse(responseCode = "500", description = "Server error", content = @Content)
    })
    public ResponseEntity<Void> deleteFiles(@PathVariable String type, @PathVariable String id, @PathVariable String file,
                                            @RequestHeader(name = AUTHORIZATION_NAME, required = false) String authorized) {
        // Only the header's presence is checked here; unlike upload, it is not decoded.
        if (StringUtils.isBlank(authorized)) {
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED.value()).build();
        }

        try {
            StorageItemKey key = new StorageItemKey(type, id, file);
            service.deleteResource(key);
            // Success returns 204 with no body, as documented above.
            return ResponseEntity.noContent().build();
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).build();
        }
    }
}
