/*
 * Tests the bookmark purge against four rows written directly with JDBC before each test. The
 * expected survivors place the cutoff between 11 and 13 months. A row goes when its last use is 13
 * months back, or, if it was never opened, when its creation is. A row stays if it was used a
 * month ago or created 11 months ago.
 */
package ee.belbevia.dogis6.service;

import static org.assertj.core.api.Assertions.assertThat;

import ee.belbevia.dogis6.repository.BookmarkMarkUseRepository;
import ee.belbevia.dogis6.repository.BookmarkRepository;

import java.time.LocalDateTime;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.support.TransactionTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ObsoletedDeleterServiceTest {

    @Autowired
    ObsoletedDeleterService service;
    @Autowired
    BookmarkMarkUseRepository markUseRepository;
    @Autowired
    BookmarkRepository bookmarkRepository;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    TransactionTemplate tx;

    @BeforeEach
    void rows() {
        LocalDateTime now = LocalDateTime.now();
        // The delete and the inserts run in one transaction, so each test starts from exactly
        // these four rows.
        tx.executeWithoutResult(s -> {
            jdbc.update("DELETE FROM bookmark");
            insert("usedLongAgo", now.minusMonths(20), 3, now.minusMonths(13));
            insert("neverOpenedOld", now.minusMonths(13), 0, null);
            insert("oldButUsed", now.minusMonths(13), 2, now.minusMonths(1));
            insert("neverOpenedNew", now.minusMonths(11), 0, null);
        });
    }

    void insert(String key, LocalDateTime created, int count, LocalDateTime used) {
        // A null last_used marks a bookmark that was never opened. The application and value
        // columns are fixed filler.
        jdbc.update("INSERT INTO bookmark (key, application, value, use_count, stamp_cre, last_used) VALUES (?, 'a', '{}', ?, ?, ?)",
                key, count, created, used);
    }

    @Test
    void purgesBookmarksUsedOrCreatedBeforeTheCutoff() {
        service.deleteStaled();
        // ORDER BY key makes containsExactly deterministic.
        assertThat(jdbc.queryForList("SELECT key FROM bookmark ORDER BY key", String.class))
                .containsExactly("neverOpenedNew", "oldButUsed");
    }

    @Test
    void monthsBelowOnePurgeNothing() {
        // The service is built directly with the same repositories but a month setting of 0, and
        // all four rows must remain.
        new ObsoletedDeleterService(markUseRepository, bookmarkRepository, 0).deleteStaled();
        assertThat(jdbc.queryForObject("SELECT count(*) FROM bookmark", Integer.class)).isEqualTo(4);
    }
}
