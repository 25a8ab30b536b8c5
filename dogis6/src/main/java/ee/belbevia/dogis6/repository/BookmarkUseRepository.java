/*
 * Read-only Spring Data repository that only loads a BookmarkUse by its string id.
 */
package ee.belbevia.dogis6.repository;

import ee.belbevia.dogis6.entity.BookmarkUse;

import java.util.Optional;

import org.springframework.data.repository.Repository;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface BookmarkUseRepository extends Repository<BookmarkUse, String> {

    Optional<BookmarkUse> findById(String key);

}
