/*
 * Declares the Spring Content store that keeps StoredContent entities under String identifiers.
 */
package ee.belbevia.dogis6.content.configuration;

import ee.belbevia.dogis6.content.model.StoredContent;

import org.springframework.content.commons.repository.ContentStore;

public interface S3ContentStore extends ContentStore<StoredContent, String> {
}
