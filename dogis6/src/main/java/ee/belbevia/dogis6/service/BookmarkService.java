/*
 * Creates, edits, reads and removes bookmarks by string key over three repositories:
 * BookmarkRepository for writes, BookmarkUseRepository for reads and BookmarkMarkUseRepository for
 * use marks. Errors reach callers as HTTP client exceptions with status 400 or 404. Reads and
 * deletes push their use-mark work onto a background task, so callers get their answer without
 * waiting for it.
 */
package ee.belbevia.dogis6.service;

import ee.belbevia.dogis6.entity.BookmarkEntity;
import ee.belbevia.dogis6.entity.BookmarkUse;
import ee.belbevia.dogis6.model.BookmarkModel;
import ee.belbevia.dogis6.model.BookmarkTitleModel;
import ee.belbevia.dogis6.model.BookmarkUpdateModel;
import ee.belbevia.dogis6.repository.BookmarkMarkUseRepository;
import ee.belbevia.dogis6.repository.BookmarkRepository;
import ee.belbevia.dogis6.repository.BookmarkUseRepository;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;

@Service
public class BookmarkService {

    private final BookmarkRepository repository;
    private final BookmarkUseRepository readRepository;
    private final BookmarkMarkUseRepository useRepository;

    protected BookmarkService(
            BookmarkRepository repository,
            BookmarkUseRepository readRepository,
            BookmarkMarkUseRepository useRepository
    ) {
        this.repository = repository;
        this.readRepository = readRepository;
        this.useRepository = useRepository;
    }

    /**
     * A key already present fails with 400 instead of overwriting the stored bookmark.
     */
    public void addBookmark(String key, BookmarkModel model) {
        Optional<BookmarkEntity> mark = repository.findById(key);
        if (mark.isPresent()) {
            throw new HttpClientErrorException(HttpStatus.BAD_REQUEST);
        }
        BookmarkEntity bookmark = new BookmarkEntity(key, model);
        repository.save(bookmark);
    }

    /**
     * Changes only application and value, so title and comment stay as stored; an unknown key
     * gives 404.
     */
    public void updateBookmark(String key, BookmarkUpdateModel model) {
        Optional<BookmarkEntity> mark = repository.findById(key);
        if (mark.isEmpty()) {
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND);
        }
        BookmarkEntity bookmark = mark.get();
        bookmark.setApplication(model.application());
        bookmark.setValue(model.value());
        repository.save(bookmark);
    }

    /**
     * Changes only title and comment, leaving application and value as they are; an unknown key
     * gives 404.
     */
    public void updateTitle(String key, BookmarkTitleModel model) {
        Optional<BookmarkEntity> mark = repository.findById(key);
        if (mark.isEmpty()) {
            throw new HttpClientErrorException(HttpStatus.NOT_FOUND);
        }
        BookmarkEntity bookmark = mark.get();
        bookmark.setTitle(model.title());
        bookmark.setComment(model.comment());
        repository.save(bookmark);
    }

    /**
     * Returns the read result at once; the use-mark update is started only when the bookmark
     * exists.
     */
    public Optional<BookmarkUse> findById(String key) {
        Optional<BookmarkUse> mark = readRepository.findById(key);
        if (mark.isPresent()) {
            // runAsync without an executor runs on the common ForkJoinPool, and nothing waits on
            // the future, so failures here never reach the caller.
            CompletableFuture.runAsync(() -> useRepository
                    .findById(key)
                    .ifPresent(use -> useRepository.save(use.setUsed()))
            );
        }
        return mark;
    }

    /**
     * Deletes through the use-mark repository in the background and returns before it runs, so a
     * missing key or failure is not seen by the caller.
     */
    public void deleteBookmark(String key) {
        CompletableFuture.runAsync(() -> useRepository.deleteById(key));
    }

}
