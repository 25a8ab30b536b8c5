/*
 * Maps a writable view of the bookmark table, used to create a bookmark and to change its
 * application, title, description and body. The constructor copies a BookmarkModel under a
 * caller-supplied key, and the setters touch only the text fields. Because of dynamic insert and
 * update, Hibernate writes only non-null columns on insert and only changed columns on update.
 * Key, group and owner are marked non-updatable, and Hibernate fills in the creation
 * and update timestamps itself.
 */
package ee.belbevia.dogis6.entity;

import ee.belbevia.dogis6.model.BookmarkModel;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import org.hibernate.annotations.CreationTimestamp;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.UpdateTimestamp;

/**
 * Bookmark entity.
 */
@Entity
@Table(name = "bookmark")
@DynamicInsert
@DynamicUpdate
public class BookmarkEntity {
    /** Bookmark key - primary key, non-updatable */
    @Id
    @Column(updatable = false, nullable = false)
    protected String key;

    /** Application id */
    @Column(nullable = false)
    protected String application;

    /** Bookmark title */
    @Column
    protected String title;

    /** Free text comment or bookmark description */
    @Column(name = "description")
    protected String comment;

    /** Bookmark value - json format */
    @Column(nullable = false)
    protected String value;

    /** Bookmark group id */
    @Column(name = "groupid", updatable = false)
    protected String group;

    /** Owner - non-updatable */
    @Column(name = "user_cre", updatable = false)
    protected String owner;

    /** Usage count - bookmark open count */
    @Column(name = "use_count")
    protected Integer count;

    /** Bookmark creation timestamp - non-updatable, auto handled */
    @Column(name = "stamp_cre", updatable = false)
    @CreationTimestamp
    private LocalDateTime stampcre;

    /** Bookmark last modify timestamp - auto handled */
    @Column(name = "stamp_upd", insertable = false)
    @UpdateTimestamp
    private LocalDateTime stampupd;

    /**
     * Constructor for JPA
     */
    public BookmarkEntity() {
    }

    /**
     * Bookmark entity constructor with data
     *
     * @param key bookmark key
     * @param m new bookmark data model
     */
    public BookmarkEntity(String key, BookmarkModel m) {
        // The key comes from the caller because BookmarkModel carries none; it is the primary key
        // and cannot change after insert.
        this.key = key;
        this.application = m.application();
        this.title = m.title();
        this.comment = m.comment();
        this.value = m.value();
        this.group = m.group();
        this.owner = m.owner();
        // An explicit zero is written on insert, because dynamic insert would leave a null count
        // out of the INSERT statement.
        this.count = 0;
    }

    /**
     * Set application
     *
     * @param application application id
     */
    public void setApplication(String application) {
        this.application = application;
    }

    /**
     * Set title
     *
     * @param title title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Set comment
     *
     * @param comment comment
     */
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Set bookmark body
     *
     * @param value bookmark body
     */
    public void setValue(String value) {
        this.value = value;
    }
}
