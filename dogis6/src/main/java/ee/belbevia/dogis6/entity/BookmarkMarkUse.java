/*
 * Maps only the key, use count and last-used time of a bookmark row, so opening a bookmark can
 * bump its counter without loading or rewriting the other columns. Calling setUsed on a managed
 * instance changes the count, and dynamic update plus the update timestamp then write only
 * use_count and last_used.
 */
package ee.belbevia.dogis6.entity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * Bookmark usage entity.
 */
@Entity
@Table(name = "bookmark")
@DynamicUpdate
public class BookmarkMarkUse {
    /** Bookmark key - primary key */
    @Id
    @Column(updatable = false, insertable = false, nullable = false)
    private String key;

    /** Usage count - incremented by setUsed */
    @Column(name = "use_count")
    protected Integer count;

    /** Last usage time - auto handled */
    @Column(name = "last_used")
    @UpdateTimestamp
    private LocalDateTime lastused;

    /**
     * Low level method for increase usage count and auto last used timestamp update
     */
    public BookmarkMarkUse setUsed() {
        // A null count would throw on unboxing in count++, so it starts at 1 directly.
        if (count == null) {
            count = 1;
        } else {
            count++;
        }
        return this;
    }
}
