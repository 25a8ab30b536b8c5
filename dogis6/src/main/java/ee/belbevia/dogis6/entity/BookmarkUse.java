package ee.belbevia.dogis6.entity;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Immutable;

/**
 * Bookmark data entity
 */
@Entity
@Table(name = "bookmark")
@Immutable
@Schema(name = "Bookmark", description = "Bookmark data")
public class BookmarkUse {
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

    /** Bookmark body (json) */
    @Column(name = "value")
    @JsonProperty
    @Schema(description = "Bookmark value json")
    private String bookmark;
}
