/*
 * Once a day, deletes bookmarks that have gone stale, judged by a month count from configuration.
 * The bean exists only when application.bookmark.stale.months is set to a non-empty value. A value
 * below 1 keeps the bean but turns the purge into a no-op.
 */
package ee.belbevia.dogis6.service;

import ee.belbevia.dogis6.repository.BookmarkMarkUseRepository;
import ee.belbevia.dogis6.repository.BookmarkRepository;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("'${application.bookmark.stale.months:}'!=''")
public class ObsoletedDeleterService {

    private Logger logger = LoggerFactory.getLogger(ObsoletedDeleterService.class);

    private final BookmarkMarkUseRepository repository;
    private final BookmarkRepository bookmarkRepository;

    private final long ageMonths;

    protected ObsoletedDeleterService(
            BookmarkMarkUseRepository repository,
            BookmarkRepository bookmarkRepository,
            @Value("${application.bookmark.stale.months}") Integer ageMonths
    ) {
        this.repository = repository;
        this.bookmarkRepository = bookmarkRepository;
        // Zero and negative settings mean disabled: for example, -3 becomes 0 and deleteStaled
        // does nothing.
        this.ageMonths = ageMonths < 1 ? 0 : ageMonths;
    }

    /**
     * Spring cron fields start with second, minute, hour, so this runs daily at 13:13:13.
     */
    @Scheduled(cron = "13 13 13 * * ?")
    protected void deleteStaled() {
        if (ageMonths > 0) {
            // With 6 configured, the cutoff is six months before the current time, and both
            // deletes share it.
            LocalDateTime before = LocalDateTime.now().minusMonths(ageMonths);
            long deleted = repository.deleteByLastusedLessThan(before);
            // Removes bookmarks created before the cutoff whose count is 0, adding them to the
            // total.
            deleted += bookmarkRepository.deleteByStampcreLessThanAndCount(before, 0);
            if (deleted > 0) {
                logger.info("Deleted {} staled bookmarks", deleted);
            }
        }
    }
}
