/*
 * Read-only Spring Data repository listing BookmarkTbl rows either kept by a user outside any
 * group or shared through a group, sorted by title ignoring case.
 */
package ee.belbevia.dogis6.repository;

import ee.belbevia.dogis6.entity.BookmarkTbl;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.Repository;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

@Transactional(readOnly = true)
public interface BookmarkTblRepository extends Repository<BookmarkTbl, String> {

    /**
     * Rows carrying a group are left out, so this list holds only a user's ungrouped bookmarks.
     */
    @Query("SELECT u from BookmarkTbl u WHERE owner=:uid and group is null ORDER BY LOWER(title)")
    List<BookmarkTbl> findByOwner(@Param("uid") String uid);

    /**
     * Matches on group alone, whoever the owner is.
     */
    @Query("SELECT u from BookmarkTbl u WHERE group=:groupid ORDER BY LOWER(title)")
    List<BookmarkTbl> findByGroup(@Param("groupid") String groupid);

    Optional<BookmarkTbl> findById(String key);

}
