/*
 * Abstracts where content lives: maps a StoredContent key to a Spring Resource.
 */
package ee.belbevia.dogis6.content.service;

import ee.belbevia.dogis6.content.model.StoredContent;

import org.springframework.core.io.Resource;

public interface ContentStore {

  Resource getResource(final StoredContent item);

}
