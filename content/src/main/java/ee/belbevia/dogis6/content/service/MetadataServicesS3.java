/*
 * Discovers applications, layers and dictionaries in an S3 bucket when no local content root is
 * configured, using each object's ETag as its change marker. Listings page through ListObjectsV2
 * and keep only keys at the expected depth. For each listed entry, the shared metadata map, keyed
 * by full object key, is checked; a new or changed ETag evicts the file from ContentServices and
 * rebuilds the metadata by reading the file again. Applications are found by their
 * application.json and carry the names of sibling objects in the same folder.
 */
package ee.belbevia.dogis6.content.service;

import ee.belbevia.dogis6.content.configuration.StoreConfiguration;
import ee.belbevia.dogis6.content.model.ApplicationMetadata;
import ee.belbevia.dogis6.content.model.DictionaryMetadata;
import ee.belbevia.dogis6.content.model.LayerMetadata;
import ee.belbevia.dogis6.content.model.StoredContent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.S3Object;

@Service
@ConditionalOnExpression("'${application.content.root:}'==''")
public class MetadataServicesS3 extends MetadataServices {

  private Logger logger = LoggerFactory.getLogger(MetadataServicesS3.class);
  private final S3Client s3Client;
  private final String bucketName;

  protected MetadataServicesS3(final ContentServices contentService, final S3Client s3Client,
      final ConfigurationFileParser parser,
      final StoreConfiguration s3store) {
    super(contentService, parser);
    this.s3Client = s3Client;
    this.bucketName = s3store.getBucket();
  }

  @Override
  protected List<DictionaryMetadata> getDictionaries() throws IOException {
    final List<S3Object> books = getJsonFiles(ContentServices.DICTIONARY);
    final ArrayList<DictionaryMetadata> result = new ArrayList<>();
    for (final S3Object item : books) {
      // The ETag changes when the object's content changes, so it serves as the timestamp compared
      // below.
      final String timestamp = item.eTag();
      DictionaryMetadata meta = dictionariesCache.get(item.key());
      if (meta == null || !Objects.equals(timestamp, meta.timestamp())) {
        // Strips the folder and suffix: "dictionary/en.json" (18 chars) gives substring(11, 13),
        // i.e. "en".
        final String name = item.key()
            .substring(ContentServices.DICTIONARY.length() + 1, item.key().length() - ContentServices.JSON.length());
        contentService.evictCache(contentService.getDictionaryStoredContent(name));
        meta = new DictionaryMetadata(name, timestamp);
        dictionariesCache.put(item.key(), meta);
      }

      result.add(meta);
    }
    return result;
  }

  @Override
  protected List<ApplicationMetadata> getApplications() {
    final List<S3Object> files = getApplicationFiles();
    final ArrayList<ApplicationMetadata> result = new ArrayList<>();
    for (final S3Object file : files) {
      // Other objects in the listing are used only as additions of their application.
      if (file.key().endsWith(ContentServices.APP_JSON)) {
        final String timestamp = file.eTag();
        ApplicationMetadata app = applicationsCache.get(file.key());
        if (app == null || !Objects.equals(timestamp, app.timestamp())) {
          // E.g. "applications/foo/application.json" (33 chars): start 13, end 33 - 16 - 1 = 16,
          // giving "foo".
          final String name = file.key().substring(ContentServices.APPLICATION.length() + 1,
              file.key().length() - ContentServices.APP_JSON.length() - 1);
          final StoredContent key = contentService.getApplicationStoredContent(name);
          // new application
          contentService.evictCache(key);
          // Additions come from the same listing and are refreshed only when application.json's
          // ETag changes.
          final List<String> additions = getApplicationAdditions(files, file);
          // force application JSON reload
          app = getApplicationMetadata(name, timestamp, key, additions);
          // Invalid or unreadable application.json: the app is skipped and not stored, so it is
          // retried on the next scan.
          if (app == null) {
            continue;
          }
          applicationsCache.put(file.key(), app);
        }
        result.add(app);
      }
    }
    return result;
  }

  protected List<String> getApplicationAdditions(final List<S3Object> files, final S3Object file) {
    // The prefix is the folder part of the key, e.g. "applications/foo/"; matching keys are
    // returned relative to it, so "applications/foo/logo.png" becomes "logo.png".
    final String prefix = file.key().substring(0, file.key().length() - ContentServices.APP_JSON.length());
    return files.stream().map(S3Object::key)
        .filter(k -> !k.endsWith(ContentServices.APP_JSON))
        .filter(k -> k.startsWith(prefix))
        .map(k -> k.substring(prefix.length()))
        .toList();
  }

  @Override
  protected List<LayerMetadata> getLayers() {
    final List<S3Object> layers = getJsonFiles(ContentServices.LAYER);
    final ArrayList<LayerMetadata> result = new ArrayList<>();
    for (final S3Object item : layers) {
      final String timestamp = item.eTag();
      // Keyed by the full object key, e.g. "layers/roads.json".
      LayerMetadata layer = layersCache.get(item.key());
      if (layer == null || !Objects.equals(timestamp, layer.timestamp())) {
        // new layer or updates to old layer
        final String name = item.key()
            .substring(ContentServices.LAYER.length() + 1, item.key().length() - ContentServices.JSON.length());
        final StoredContent key = contentService.getLayerStoredContent(name);
        // evict from cache
        contentService.evictCache(key);
        // force layer JSON reload
        layer = getLayerMetadata(key, name, timestamp);
        if (layer == null) {
          continue;
        }
        layersCache.put(item.key(), layer);
      }
      result.add(layer);
    }

    return result;
  }

  protected List<S3Object> getApplicationFiles() {
    try {
      ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder().bucket(bucketName)
          .prefix(ContentServices.APPLICATION).build();
      ListObjectsV2Response objectListing = s3Client.listObjectsV2(listObjectsRequest);
      final ArrayList<S3Object> list = new ArrayList<>();
      while (true) {
        // Exactly two slashes keeps objects directly inside an application folder, e.g.
        // "applications/foo/logo.png", and drops deeper ones such as "applications/foo/img/a.png".
        list.addAll(objectListing.contents().stream().filter((s) -> StringUtils.countOccurrencesOf(s.key(), "/") == 2).toList());
        // Paging stops when S3 reports the listing as not truncated; otherwise the continuation
        // token fetches the next page, and its matches are appended.
        if (Objects.equals(Boolean.FALSE, objectListing.isTruncated())) {
          break;
        }
        // continue with the next page
        listObjectsRequest = listObjectsRequest.toBuilder()
            .continuationToken(objectListing.nextContinuationToken()).build();
        objectListing = s3Client.listObjectsV2(listObjectsRequest);
      }
      return list;
    } catch (Exception ex) {
      // Any S3 failure is logged and yields an empty list, so the scan returns no applications
      // rather than throwing.
      logger.error(ex.getMessage(), ex);
    }
    return List.of();
  }

  protected List<S3Object> getJsonFiles(final String prefix) {
    try {
      ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder().bucket(bucketName).prefix(prefix).build();
      ListObjectsV2Response objectListing = s3Client.listObjectsV2(listObjectsRequest);
      final ArrayList<S3Object> list = new ArrayList<>();
      while (true) {
        // A single slash keeps files directly under the folder, e.g. "layers/roads.json", and
        // drops nested ones such as "layers/old/roads.json".
        list.addAll(objectListing.contents().stream().filter(s -> s.key().endsWith(ContentServices.JSON))
            .filter((s) -> StringUtils.countOccurrencesOf(s.key(), "/") == 1).toList());
        if (Objects.equals(Boolean.FALSE, objectListing.isTruncated())) {
          break;
        }
        // continue with the next page
        listObjectsRequest = listObjectsRequest.toBuilder()
            .continuationToken(objectListing.nextContinuationToken()).build();
        objectListing = s3Client.listObjectsV2(listObjectsRequest);
      }
      return list;
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }
    return List.of();
  }
}
