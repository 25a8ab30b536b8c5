package ee.belbevia.dogis6.controller;

import static ee.belbevia.dogis6.configuration.MvcConfiguration.API_ROOT;

import ee.belbevia.dogis6.entity.BookmarkTbl;
import ee.belbevia.dogis6.entity.BookmarkUse;
import ee.belbevia.dogis6.model.BookmarkModel;
import ee.belbevia.dogis6.model.BookmarkTitleModel;
import ee.belbevia.dogis6.model.BookmarkUpdateModel;
import ee.belbevia.dogis6.repository.BookmarkTblRepository;
import ee.belbevia.dogis6.service.BookmarkService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.List;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Bookmarks REST services controller
 */
@RestController
public class BookmarksController {
	private final BookmarkService service;
	private final BookmarkTblRepository tblRepository;

	protected BookmarksController(BookmarkService service, BookmarkTblRepository tblRepository) {
		this.service = service;
		this.tblRepository = tblRepository;
	}

	/**
	 * Finds a bookmark value for the specified key / identifier
	 *
	 * @param key bookmark key
	 * @return Bookmark data, or 404 if provided key is not found
	 */
	@GetMapping(value = API_ROOT + "/bookmark/{key}",
		produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Returns bookmark",
		description = "Returns bookmark data",
		operationId = "bookmark",
		tags = {"api"})
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "Bookmark data"),
		@ApiResponse(responseCode = "404", description = "Unknown bookmark key", content = @Content)
	})
	public ResponseEntity<BookmarkUse> getBookmark(@Schema(description = "Bookmark key") @PathVariable String key) {
		return ResponseEntity.of(service.findById(key));
	}

	/**
	 * Find a bookmark meta-data for the specified key
	 *
	 * @param key bookmark key
	 * @return Bookmark meta-data, or 404 if provided key is not found
	 */
	@GetMapping(value = API_ROOT + "/meta/{key}",
		produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Returns bookmark metadata",
		description = "Returns bookmark metadata",
		operationId = "meta",
		tags = {"api"})
	@ApiResponses({
		@ApiResponse(responseCode = "200", description = "Bookmark metadata"),
		@ApiResponse(responseCode = "404", description = "Unknown bookmark key", content = @Content)
	})
	public ResponseEntity<BookmarkTbl> getBookmarkMeta(@Schema(description = "Bookmark key") @PathVariable String key) {
		return ResponseEntity.of(tblRepository.findById(key));
	}

	/**
	 * Save a new bookmark
	 *
	 * @param key   key identifier for new bookmark
	 * @param model BookmarkModel for new bookmark
	 */
	@PostMapping(value = API_ROOT + "/bookmark/{key}",
		produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Saves a new bookmark",
		description = "Persists a new bookmark",
		operationId = "new",
		tags = {"api"})
	@ApiResponses({
		@ApiResponse(responseCode = "204", content = @Content),
		@ApiResponse(responseCode = "400", description = "Existing bookmark key", content = @Content)
	})
	public ResponseEntity<Void> addBookmark(
		@Schema(description = "Bookmark key") @PathVariable String key,
		@Schema(description = "Bookmark data", implementation = BookmarkModel.class) @RequestBody BookmarkModel model
	) {
		service.addBookmark(key, model);
		return ResponseEntity.noContent().build();
	}

	/**
	 * Update existing bookmark
	 * <p>
	 * Only applicationId and value are updateable
	 *
	 * @param key               bookmark key
	 * @param updateModel update values
	 */
	@PutMapping(value = API_ROOT + "/bookmark/{key}",
		produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Updates bookmark's data",
		description = "Updates bookmark's applicaton ID and value",
		operationId = "update",
		tags = {"api"})
	@ApiResponses({
		@ApiResponse(responseCode = "204", content = @Content),
		@ApiResponse(responseCode = "404", description = "Unknown bookmark key", content = @Content)
	})
	public ResponseEntity<Void> updateBookmark(
		@Schema(description = "Bookmark key") @PathVariable String key,
		@Schema(description = "Bookmark update data", implementation = BookmarkUpdateModel.class) @RequestBody BookmarkUpdateModel updateModel
	) {
		service.updateBookmark(key, updateModel);
		return ResponseEntity.noContent().build();
	}

	/**
	 * Update existing bookmark's metadata.
	 *
	 * @param key        key of bookmark to update
	 * @param titleModel new title and comment
	 */
	@PutMapping(value = API_ROOT + "/title/{key}",
		produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Updates bookmark's metadata",
		description = "Updates bookmark's title and comment",
		operationId = "title",
		tags = {"api"})
	@ApiResponses({
		@ApiResponse(responseCode = "204", content = @Content),
		@ApiResponse(responseCode = "404", description = "Unknown bookmark key", content = @Content)
	})
	public ResponseEntity<Void> updateBookmarkTitle(
		@Schema(description = "Bookmark key") @PathVariable String key,
		@Schema(description = "Bookmark metadata update data", implementation = BookmarkTitleModel.class) @RequestBody BookmarkTitleModel titleModel
	) {
		service.updateTitle(key, titleModel);
		return ResponseEntity.noContent().build();
	}

	/**
	 * Delete existing bookmark
	 *
	 * @param key key of bookmark to delete
	 */
	@DeleteMapping(value = API_ROOT + "/bookmark/{key}",
		produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Deletes bookmark",
		description = "Deletes the bookmark",
		operationId = "delete",
		tags = {"api"})
	@ApiResponse(responseCode = "204", content = @Content)
	public ResponseEntity<Void> deleteBookmark(@Schema(description = "Bookmark key") @PathVariable String key) {
		service.deleteBookmark(key);
		return ResponseEntity.noContent().build();
	}

	/**
	 * Return user's bookmark list
	 *
	 * @param userid user identifier
	 * @return List of bookmark list
	 */
	@GetMapping(value = API_ROOT + "/user/{userid}",
		produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Returns user's bookmarks",
		description = "Returns user's bookmark metadata list",
		operationId = "owner",
		tags = {"api"})
	@ApiResponse(responseCode = "200", description = "Bookmark metadata list")
	public ResponseEntity<List<BookmarkTbl>> getUserBookmarks(@Schema(description = "User ID") @PathVariable String userid) {
		return ResponseEntity.ok(tblRepository.findByOwner(userid));
	}

	/**
	 * Return group's bookmark list
	 *
	 * @param groupid group identifier
	 * @return List of bookmark list
	 */
	@GetMapping(value = API_ROOT + "/group/{groupid}",
		produces = {MediaType.APPLICATION_JSON_VALUE})
	@Operation(summary = "Returns group's bookmarks",
		description = "Returns group's bookmark metadata list",
		operationId = "group",
		tags = {"api"})
	@ApiResponse(responseCode = "200", description = "Bookmark metadata list")
	public ResponseEntity<List<BookmarkTbl>> getGroupBookmarks(@Schema(description = "Group ID") @PathVariable String groupid) {
		return ResponseEntity.ok(tblRepository.findByGroup(groupid));
	}

	/**
	 * Answers with the status that the service gives, e.g. 400 for an existing key or 404 for an unknown one
	 */
	@ExceptionHandler(HttpClientErrorException.class)
	public ResponseEntity<Void> clientError(HttpClientErrorException ex) {
		return ResponseEntity.status(ex.getStatusCode()).build();
	}
}
