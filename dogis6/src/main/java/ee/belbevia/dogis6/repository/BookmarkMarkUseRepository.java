/*
 * Spring Data repository over BookmarkMarkUse rows keyed by string: loads and saves use marks,
 * deletes one by id, and purges rows by their last-use time.
 */
package ee.belbevia.dogis6.repository;

import ee.belbevia.dogis6.entity.BookmarkMarkUse;

import java.time.LocalDateTime;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.repository.Repository;
import org.springframework.transaction.annotation.Transactional;

public interface BookmarkMarkUseRepository extends Repository<BookmarkMarkUse, String> {

    BookmarkMarkUse save(BookmarkMarkUse entity);

    Optional<BookmarkMarkUse> findById(String id);

    void deleteById(String id);

    /**
     * Derived query deletes every row whose lastused is before the cutoff and returns how many
     * went; the annotations let it run as a writing transaction.
     */
    @Modifying
    @Transactional
    long deleteByLastusedLessThan(LocalDateTime lastUsedBefore);

}
