/*
 * Spring Data repository for BookmarkEntity keyed by string: single lookup and save, plus a bulk
 * purge of old entries.
 */
package ee.belbevia.dogis6.repository;

import ee.belbevia.dogis6.entity.BookmarkEntity;

import java.time.LocalDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.repository.Repository;
import org.springframework.transaction.annotation.Transactional;

public interface BookmarkRepository extends Repository<BookmarkEntity, String> {

    BookmarkEntity save(BookmarkEntity bookmark);

    Optional<BookmarkEntity> findById(String key);

    /**
     * Deletes only rows created before the cutoff whose count equals the given value, returning
     * the number removed.
     */
    @Modifying
    @Transactional
    long deleteByStampcreLessThanAndCount(LocalDateTime stampCreBefore, Integer count);

}
