/*
 * Scans a local content root for applications, layers and dictionaries, using file modification
 * times as change markers. Each scan lists the relevant folder and looks each entry up in the
 * shared metadata map. When an entry is new or its time differs, the file is evicted from
 * ContentServices before it is read again, so fresh metadata never comes from stale cached
 * content. Applications are subfolders of root/applications that hold an application.json; layers
 * and dictionaries are .json files directly inside their folders. Active only when
 * application.content.root is set, like FileContentStore.
 */
package ee.belbevia.dogis6.content.service;

import ee.belbevia.dogis6.content.model.ApplicationMetadata;
import ee.belbevia.dogis6.content.model.DictionaryMetadata;
import ee.belbevia.dogis6.content.model.LayerMetadata;
import ee.belbevia.dogis6.content.model.StoredContent;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("'${application.content.root:}'!=''")
public class MetadataServicesFS extends MetadataServices {

  /**
   * Fallback timestamp when a file's modification time cannot be read; it stays constant for the
   * process, so such files look unchanged until restart.
   */
  protected final String startup = LocalDateTime.now().toString();

  private Logger logger = LoggerFactory.getLogger(MetadataServicesFS.class);

  protected final Path dictionaryPath;
  protected final Path rootAppPath;
  protected final Path rootLayerPath;
  protected FileTime dictionaryTimestamp;

  protected MetadataServicesFS(@Value("${application.content.root}") final String root, final ContentServices contentService,
      final ConfigurationFileParser parser) {
    super(contentService, parser);
    this.dictionaryPath = Paths.get(root, ContentServices.DICTIONARY);
    this.rootAppPath = Paths.get(root, ContentServices.APPLICATION);
    this.rootLayerPath = Paths.get(root, ContentServices.LAYER);
  }

  @Override
  protected List<DictionaryMetadata> getDictionaries() throws IOException {
    final List<Path> books = getJsonPaths(dictionaryPath);
    final ArrayList<DictionaryMetadata> result = new ArrayList<>();
    for (final Path path : books) {
      final String filename = path.getFileName().toString();
      final String timestamp = getPathTimestamp(path);
      // Keyed by file name with extension, e.g. "en.json"; the stored name below drops the
      // 5-character ".json" suffix, giving "en".
      DictionaryMetadata meta = dictionariesCache.get(filename);
      if (meta == null || !Objects.equals(timestamp, meta.timestamp())) {
        // new book or updates to old book
        final String name = filename.substring(0, filename.length() - ContentServices.JSON.length());
        contentService.evictCache(contentService.getDictionaryStoredContent(name));
        // Dictionaries are not parsed here; only name and timestamp are recorded.
        meta = new DictionaryMetadata(name, timestamp);
        dictionariesCache.put(filename, meta);
      }
      result.add(meta);
    }
    return result;
  }

  @Override
  protected List<ApplicationMetadata> getApplications() {
    final List<Path> appPaths = getApplicationPaths();
    final ArrayList<ApplicationMetadata> result = new ArrayList<>();
    for (final Path path : appPaths) {
      final String appid = path.getFileName().toString();
      // Only application.json's time counts, so adding or changing other files in the folder does
      // not refresh the stored file list.
      final String timestamp = getPathTimestamp(Paths.get(path.toString(), ContentServices.APP_JSON));
      ApplicationMetadata app = applicationsCache.get(appid);
      if (app == null || !Objects.equals(timestamp, app.timestamp())) {
        final StoredContent key = contentService.getApplicationStoredContent(appid);
        // new application
        contentService.evictCache(key);
        final List<String> files = getApplicationFiles(path);
        // force application.json reload
        app = getApplicationMetadata(appid, timestamp, key, files);
        // Unreadable or invalid application.json: the app is left out of this result and not
        // stored, so the next scan tries again.
        if (app == null) {
          continue;
        }
        applicationsCache.put(appid, app);

      }
      result.add(app);
    }
    return result;
  }

  @Override
  protected List<LayerMetadata> getLayers() {
    final List<Path> layerPaths = getJsonPaths(rootLayerPath);
    final ArrayList<LayerMetadata> result = new ArrayList<>();
    for (final Path path : layerPaths) {
      final String filename = path.getFileName().toString();
      final String timestamp = getPathTimestamp(path);
      LayerMetadata layer = layersCache.get(filename);
      if (layer == null || !Objects.equals(timestamp, layer.timestamp())) {
        // new layer or updates to old layer
        final String name = filename.substring(0, filename.length() - ContentServices.JSON.length());
        final StoredContent key = contentService.getLayerStoredContent(name);
        // evict from cache
        contentService.evictCache(key);
        // force layer JSON reload
        layer = getLayerMetadata(key, name, timestamp);
        if (layer == null) {
          continue;
        }
        layersCache.put(filename, layer);
      }
      result.add(layer);
    }
    return result;
  }

  protected List<String> getApplicationFiles(final Path appPath) {
    // Only regular files directly in the folder are listed, excluding application.json, e.g.
    // "logo.png"; an unreadable folder gives an empty list.
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(appPath, Files::isRegularFile)) {
      return StreamSupport.stream(dirStream.spliterator(), false).map((dir) -> dir.getFileName().toString())
          .filter((name) -> !ContentServices.APP_JSON.equals(name)).toList();
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
    return List.of();
  }

  protected List<Path> getApplicationPaths() {
    // A missing applications folder is logged and yields no applications rather than failing the
    // scan.
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(rootAppPath, Files::isDirectory)) {
      return StreamSupport.stream(dirStream.spliterator(), false).filter(this::isApplicationFileExists).toList();
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
    return List.of();
  }

  protected List<Path> getJsonPaths(final Path root) {
    try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(root, Files::isRegularFile)) {
      // The suffix match is case-sensitive, so "A.JSON" is skipped.
      return StreamSupport.stream(dirStream.spliterator(), false)
          .filter((dir) -> dir.getFileName().toString().endsWith(ContentServices.JSON))
          .toList();
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
    return List.of();
  }

  protected boolean isApplicationFileExists(final Path app) {
    final Path appfile = Paths.get(app.toString(), ContentServices.APP_JSON);
    return Files.exists(appfile);
  }

  protected String getPathTimestamp(final Path path) {
    try {
      // FileTime.toString gives an ISO-8601 instant, so equal strings mean equal modification
      // times.
      final String time = Files.getLastModifiedTime(path).toString();
      return time == null ? startup : time;
    } catch (final IOException ex) {
      logger.warn("File {} getLastModifiedTime throws {}", path, ex.getMessage());
      return startup;
    }
  }
}
