/*
 * Resolves content keys to files under a configured root folder; the bean exists only when
 * application.content.root is non-empty. For example, root "/srv/content" with path "layers" and
 * name "roads.json" gives /srv/content/layers/roads.json; whether the file exists is checked by
 * the caller.
 */
package ee.belbevia.dogis6.content.service;

import ee.belbevia.dogis6.content.model.StoredContent;

import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("'${application.content.root:}'!=''")
public class FileContentStore implements ContentStore {

  private final String root;

  protected FileContentStore(@Value("${application.content.root}") final String root) {
    this.root = root;
  }

  @Override
  public Resource getResource(final StoredContent item) {
    return new FileSystemResource(Paths.get(root, item.path(), item.name()));
  }

}
