/*
 * Serves content files through a 24-hour cache. A StoredContent key (folder path plus file name)
 * is loaded from the ContentStore, wrapped with a media type derived from the file extension, and
 * kept until it expires or is evicted. Missing files are cached as empty results and reported as
 * NotFoundException, while read failures are not cached. Helper methods build the keys for
 * application, layer and dictionary files, so callers and metadata scanners agree on the same
 * paths.
 */
package ee.belbevia.dogis6.content.service;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import ee.belbevia.dogis6.content.exceptions.NotFoundException;
import ee.belbevia.dogis6.content.model.ContentResource;
import ee.belbevia.dogis6.content.model.StoredContent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

@Service
public class ContentServices {

  public static final String JSON = ".json";
  public static final String APPLICATION = "applications";
  /**
   * Applications live in per-app folders, so their keys carry this prefix, e.g. path
   * "applications/foo".
   */
  public static final String APPPREFIX = APPLICATION + '/';
  public static final String APP_JSON = "application" + JSON;

  public static final String DICTIONARY = "dictionary";
  public static final String LAYER = "layers";

  protected final LoadingCache<StoredContent, Optional<ContentResource>> contentCache;
  private final ContentStore store;
  private Logger logger = LoggerFactory.getLogger(ContentServices.class);

  private final Map<String, MediaType> mediaTypes = new ConcurrentHashMap<>();

  protected ContentServices(final ContentStore store) {
    this.store = store;
    mediaTypes.put("json", MediaType.APPLICATION_JSON);
    mediaTypes.put("pdf", MediaType.APPLICATION_PDF);    
    mediaTypes.put("html", MediaType.TEXT_HTML);
    mediaTypes.put("properties", MediaType.TEXT_PLAIN);
    // getResource is the loader; a null or non-existent Resource yields Optional.empty, which is
    // cached like any other value until evicted or 24 hours pass.
    final CacheLoader<StoredContent, Optional<ContentResource>> loader = CacheLoader.from(this::getResource);
    this.contentCache = CacheBuilder.newBuilder().expireAfterWrite(24, TimeUnit.HOURS).build(loader);

  }

  public ContentResource getCachedResource(final StoredContent item) throws IOException {
    try {
      // The cached ContentResource holds the file's bytes, and each inputStream() call opens a new
      // stream over them.
      final Optional<ContentResource> content = contentCache.get(item);
      if (content.isEmpty()) {
        throw new NotFoundException(item);
      }
      return content.get();
    } catch (final NotFoundException ex) {
      // NotFoundException passes through unchanged; every other failure, including the loader's
      // UncheckedIOException, becomes an IOException below.
      throw ex;
    } catch (final Exception ex) {
      throw new IOException(ex);
    }
  }

  public void evictCache(final StoredContent item) {
    contentCache.invalidate(item);
    // Layer and dictionary keys each share one path too, but for them only the given key is
    // dropped; for an application such as path "applications/foo", every cached file of that
    // folder goes as well.
    if (item.path().startsWith(APPPREFIX)) {
      // evict all cached files of the same application
      final List<StoredContent> evict = contentCache.asMap().keySet().stream().filter((key) -> key.path().equals(item.path()))
          .toList();
      contentCache.invalidateAll(evict);
    }
  }

  public StoredContent getApplicationStoredContent(final String appid) {
    return new StoredContent(APPLICATION + '/' + appid, APP_JSON);
  }

  public StoredContent getLayerStoredContent(final String name) {
    return new StoredContent(LAYER, name + JSON);
  }

  public StoredContent getDictionaryStoredContent(final String name) {
    return new StoredContent(DICTIONARY, name + JSON);
  }

  protected Optional<ContentResource> getResource(final StoredContent item) {
    final Resource resource = store.getResource(item);
    if (resource != null && resource.exists()) {
      try {
        return Optional.of(new ContentResource(resource.getInputStream(), getMediaType(item.name())));
      } catch (final IOException ex) {
        logger.error(ex.getMessage(), ex);
        // thrown, not cached as not found, so the next request reads the file again
        throw new UncheckedIOException(ex);
      }
    }
    return Optional.empty();
  }

  protected MediaType getMediaType(final String fileName) {
    // Memoizes per file name in the same map that holds the extension table: "report.pdf" resolves
    // once to application/pdf and is then stored under "report.pdf".
    return mediaTypes.computeIfAbsent(fileName, this::computeMediaType);
  }

  protected MediaType computeMediaType(final String fileName) {
    // The last dot picks the extension: "a.tar.gz" gives "gz" and falls back to octet-stream;
    // "README" has no dot, gives "" and also gets octet-stream.
    final int idx = fileName.lastIndexOf('.');
    final String ext = idx >= 0 ? fileName.substring(idx + 1) : "";
    return mediaTypes.getOrDefault(ext, MediaType.APPLICATION_OCTET_STREAM);
  }
}
