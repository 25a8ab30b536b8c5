/*
 * Builds the lists of applications, layers and dictionaries that the content store offers, leaving
 * discovery of entries to a subclass for each storage backend. Each list is cached for 10 seconds
 * under its folder name, so repeated calls within that window skip the scan. Per-entry metadata is
 * kept in long-lived maps keyed by the subclass, which compares a stored timestamp to decide when
 * to evict the file from ContentServices and parse it again. Parsing reads through
 * ContentServices, so it also fills the content cache.
 */
package ee.belbevia.dogis6.content.service;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import ee.belbevia.dogis6.content.model.ApplicationMetadata;
import ee.belbevia.dogis6.content.model.ContentResource;
import ee.belbevia.dogis6.content.model.DictionaryMetadata;
import ee.belbevia.dogis6.content.model.LayerMetadata;
import ee.belbevia.dogis6.content.model.StoredContent;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MetadataServices {

  private final Logger logger = LoggerFactory.getLogger(MetadataServices.class);

  private static final String HIDDEN = "hidden";
  private static final String METAINFO = "metainfo";
  private static final String TAGS = "tags";

  protected final ContentServices contentService;
  protected final ConfigurationFileParser parser;
  /**
   * These maps are never cleared here; subclasses build each result from a fresh listing, so
   * entries for removed items stay in the map but are not returned.
   */
  protected Map<String, ApplicationMetadata> applicationsCache = new ConcurrentHashMap<>();
  protected Map<String, LayerMetadata> layersCache = new ConcurrentHashMap<>();
  protected Map<String, DictionaryMetadata> dictionariesCache = new ConcurrentHashMap<>();
  /**
   * Holds one list per key ("applications", "layers" or "dictionary"); Guava lets only one caller
   * run the loader for a key while the others wait for its result.
   */
  protected final Cache<String, List<?>> cache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.SECONDS).build();

  @SuppressWarnings("unchecked")
  public List<ApplicationMetadata> getCachedApplications() throws IOException {
    try {
      // A checked IOException from the loader arrives wrapped by Guava and is wrapped again here
      // as an IOException.
      return (List<ApplicationMetadata>) cache.get(ContentServices.APPLICATION, this::getApplications);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public List<LayerMetadata> getCachedLayers() throws IOException {
    try {
      return (List<LayerMetadata>) cache.get(ContentServices.LAYER, this::getLayers);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  @SuppressWarnings("unchecked")
  public List<DictionaryMetadata> getCachedDictionaries() throws IOException {
    try {
      return (List<DictionaryMetadata>) cache.get(ContentServices.DICTIONARY, this::getDictionaries);
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  protected MetadataServices(final ContentServices contentService, final ConfigurationFileParser parser) {
    this.contentService = contentService;
    this.parser = parser;
  }

  protected abstract List<ApplicationMetadata> getApplications() throws IOException;

  protected abstract List<LayerMetadata> getLayers() throws IOException;

  protected abstract List<DictionaryMetadata> getDictionaries() throws IOException;

  /**
   * Returns null instead of throwing when the file is missing or is not valid JSON, so callers
   * skip the entry and retry it on a later scan.
   */
  protected ApplicationMetadata getApplicationMetadata(final String appid, final String timestamp, final StoredContent key,
      final List<String> files) {
    try {
      final ContentResource res = contentService.getCachedResource(key);
      final Map<String, Object> data = parser.parseJson(res.inputStream());
      final boolean hidden = isHiddenApp(data);
      return new ApplicationMetadata(appid, hidden, files, timestamp);
    } catch (final Exception ex) {
      logger.error("APP-ID: {} {}", appid, ex.getMessage(), ex);
    }
    return null;
  }

  protected LayerMetadata getLayerMetadata(final StoredContent key, final String name, final String timestamp) {
    try {
      final ContentResource res = contentService.getCachedResource(key);
      final Map<String, Object> data = parser.parseJson(res.inputStream());
      final boolean hidden = null != data.get(HIDDEN) && StringUtils.isNotBlank(data.get(HIDDEN).toString());
      final Object map = data.get("map");
      // Visual only when "map" is a non-empty JSON object; an array or {} is not.
      final boolean visual = map instanceof Map<?, ?> layerMap && !layerMap.isEmpty();
      // A non-string tags or metainfo value fails the cast and, like any other failure, yields
      // null.
      return new LayerMetadata(name, (String) data.get(TAGS), (String) data.get(METAINFO), visual, hidden, timestamp);
    } catch (final Exception ex) {
      logger.error("LAYER: {} {}", name, ex.getMessage(), ex);
    }
    return null;
  }

  protected boolean isHiddenApp(final Map<String, Object> application) {
    Object hidden = application.get(HIDDEN);
    if (hidden == null) {
      return false;
    }
    if (hidden instanceof Boolean b)
      return b;
    // Only Boolean true or the exact string "true" hide an app; "TRUE", "yes" or 1 do not.
    return "true".equals(hidden);
  }
}
