package ee.belbevia.dogis6.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import org.hibernate.annotations.Immutable;

/**
 * Bookmark metadata entity
 */
@Entity
@Table(name = "bookmark")
@Immutable
@Schema(name = "BookmarkMeta")
public class BookmarkTbl {
    /** Bookmark key */
    @Id
    @JsonProperty
    @Schema(description = "Bookmark key")
    private String key;

    /** Bookmark application id */
    @Column
    @JsonProperty
    @Schema(description = "Bookmark application ID")
    private String application;

    /** Bookmark title */
    @Column
    @JsonProperty
    @Schema(description = "Bookmark title")
    private String title;

    /** Bookmark description */
    @Column(name = "description")
    @JsonProperty
    @Schema(description = "Bookmark description")
    private String comment;

    /** Bookmark open count */
    @Column(name = "use_count")
    @JsonProperty
    @Schema(description = "Bookmark openes count")
    private Integer count;

    /** Bookmark last open timestamp */
    @Column(name = "last_used")
    @JsonProperty
    @Schema(description = "Bookmark last opened timestamp")
    private LocalDateTime lastused;

    /** Bookmark creation timestamp */
    @Column(name = "stamp_cre")
    @JsonProperty
    @Schema(description = "Bookmark creaton timestamp")
    private LocalDateTime stampcre;

    /** Bookmark owner */
    @Column(name = "user_cre")
    @JsonProperty
    @Schema(description = "Bookmark owner")
    private String owner;

    /** Bookmark last modify time */
    @Column(name = "stamp_upd")
    @JsonProperty
    @Schema(description = "Bookmark last modified timestamp")
    private LocalDateTime stampupd;

    /** Bookmark group */
    @Column(name = "groupid")
    @JsonProperty
    @Schema(description = "Bookmark group ID")
    private String group;
}
