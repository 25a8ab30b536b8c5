/*
 * Declares the content store type that holds StoredContent entries under String identifiers.
 */
package ee.belbevia.dogis6.content.configuration;

import ee.belbevia.dogis6.content.model.StoredContent;

import org.springframework.content.commons.repository.ContentStore;

public interface FileContentStore extends ContentStore<StoredContent, String> {

}
