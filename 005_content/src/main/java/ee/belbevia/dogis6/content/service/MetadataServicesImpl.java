/*
 * Lists objects in the configured bucket under the "dictionary", "layers" and "applications"
 * prefixes and turns them into metadata. Entries kept in inherited caches, keyed by object key,
 * are reused while their last-modified string matches. An entry is rebuilt only when it is missing
 * or its timestamp differs, and the matching stored content is passed to evictCache first.
 * Listings follow every truncated page; when a listing fails, the error is logged and the result
 * is empty.
 */
package ee.belbevia.dogis6.content.service;

import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;

import ee.belbevia.dogis6.content.configuration.StoreConfiguration;
import ee.belbevia.dogis6.content.model.ApplicationMetadata;
import ee.belbevia.dogis6.content.model.DictionaryMetadata;
import ee.belbevia.dogis6.content.model.LayerMetadata;
import ee.belbevia.dogis6.content.model.StoredContent;

import java.io.IOException;
import java.nio.file.attribute.FileTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class MetadataServicesImpl extends MetadataServices {
  private Logger logger = LoggerFactory.getLogger(MetadataServicesImpl.class);
  private final ContentServices contentService;
  private final AmazonS3 s3Client;
  private final String bucketName;
  protected FileTime dictionaryTimestamp;

  /**
   * The bucket comes from StoreConfiguration, so listings target the bucket the store converter
   * writes to.
   */
  public MetadataServicesImpl(ContentServices contentService, AmazonS3 s3Client, ConfigurationFileParser parser, StoreConfiguration s3store) {
    super(contentService, parser);
    this.s3Client = s3Client;
    this.contentService = contentService;
    this.bucketName = s3store.getBucket();
  }

  /**
   * Dictionary metadata is built directly from name and timestamp, so every listed dictionary ends
   * up cached.
   */
  protected List<DictionaryMetadata> getDictionaries() throws IOException {
    List<S3ObjectSummary> books = getJsonFiles("dictionary");
    ArrayList<DictionaryMetadata> result = new ArrayList<>();
    for (S3ObjectSummary item : books) {
      String timestamp = getTimestamp(item);
      DictionaryMetadata meta = dictionariesCache.get(item.getKey());
      if(meta == null || !Objects.equals(timestamp, meta.getTimestamp())){
        // Strips the prefix, its slash and the extension: "dictionary/colors.json" gives "colors".
        String name = item.getKey().substring("dictionary".length() + 1, item.getKey().length() - ".json".length());
        contentService.evictCache(contentService.getDictionaryStoredContent(name));
        meta = new DictionaryMetadata(name, timestamp);
        dictionariesCache.put(item.getKey(), meta);
      }
      result.add(meta);
    }
    return result;
  }

  protected List<ApplicationMetadata> getApplications() {
    List<S3ObjectSummary> files = getApplicationFiles();
    ArrayList<ApplicationMetadata> result = new ArrayList<>();
    for (S3ObjectSummary file : files) {
      // Only application.json defines an application; the other files in its folder become its
      // additions.
      if(file.getKey().endsWith("application.json")){
        String timestamp = getTimestamp(file);
        ApplicationMetadata app = applicationsCache.get(file.getKey());
        if(app == null || !Objects.equals(timestamp, app.getTimestamp())){
          // "applications/map/application.json" gives substring(13, 16), which is "map".
          String name = file.getKey().substring("applications".length() + 1,
                  file.getKey().length() - "application.json".length() - 1);
          StoredContent key = contentService.getApplicationStoredContent(name);
          contentService.evictCache(key);
          // Additions come from the same listing, so they reflect the same snapshot as the
          // timestamp.
          List<String> addis = getApplicationAdditions(files, file);
          app = getApplicationMetadata(name, timestamp, key, addis);
          // A null result is not cached, so the next call lists that application as changed and
          // tries to build it again.
          if (app != null) {
            applicationsCache.put(file.getKey(), app);
          }
        }
        result.add(app);
      }
    }
    return result;
  }

  protected List<String> getApplicationAdditions(List<S3ObjectSummary> files, S3ObjectSummary file) {
    // The prefix is the folder with its trailing slash. With "applications/map/", the key
    // "applications/map/style.css" yields "style.css".
    String prefix = file.getKey().substring(0, file.getKey().length() - "application.json".length());
    return files.stream().map(f -> f.getKey()).filter(k -> !k.endsWith("application.json"))
            .filter(k -> k.startsWith(prefix)).map(k -> k.substring(prefix.length())).collect(Collectors.toList());
  }

  protected List<LayerMetadata> getLayers() {
    List<S3ObjectSummary> layers = getJsonFiles("layers");
    ArrayList<LayerMetadata> result = new ArrayList<>();
    for (S3ObjectSummary item: layers) {
      String timestamp = getTimestamp(item);
      LayerMetadata layer = layersCache.get(item.getKey());
      if(layer == null || !Objects.equals(timestamp, layer.getTimestamp())){
        // "layers/roads.json" gives "roads".
        String name = item.getKey().substring("layers".length() + 1, item.getKey().length() - ".json".length());
        StoredContent key = contentService.getLayerStoredContent(name);
        contentService.evictCache(key);
        layer = getLayerMetadata(key, name, timestamp);
        // A null layer is not cached, so the next call tries to build it again.
        if (layer != null) {
          layersCache.put(item.getKey(), layer);
        }
      }
      result.add(layer);
    }
    return result;
  }

  protected List<S3ObjectSummary> getApplicationFiles() {
    try {
      ListObjectsRequest listObjectsRequest =
              new ListObjectsRequest()
                      .withBucketName(bucketName)
                      .withPrefix("applications");
      // One call returns at most one page; the loop below fetches the rest while the listing is
      // truncated.
      ObjectListing objectListing = s3Client.listObjects(listObjectsRequest);
      ArrayList<S3ObjectSummary> list = new ArrayList();

      while (true) {
        // only files directly inside an application folder: applications/<name>/<file>
        list.addAll(objectListing.getObjectSummaries().stream()
                .filter(s -> StringUtils.countOccurrencesOf(s.getKey(), "/") == 2)
                .collect(Collectors.toList()));
        if (objectListing.isTruncated()) {
          objectListing = s3Client.listNextBatchOfObjects(objectListing);
        } else {
          break;
        }
      }
      return list;
    }catch (Exception ex){
      logger.error(ex.getMessage(), ex);
    }
    return List.of();
  }

  protected List<S3ObjectSummary> getJsonFiles(String prefix){
    try {
      ListObjectsRequest listObjectsRequest =
              new ListObjectsRequest()
                      .withBucketName(bucketName)
                      .withPrefix(prefix);
      ObjectListing objectListing = s3Client.listObjects(listObjectsRequest);
      ArrayList<S3ObjectSummary> list = new ArrayList();

      while (true) {
        // Keeps JSON objects one level below the prefix: "layers/roads.json" passes, while
        // "layers/old/roads.json" does not.
        list.addAll(objectListing.getObjectSummaries().stream()
                .filter(s -> s.getKey().endsWith(".json"))
                .filter(s -> StringUtils.countOccurrencesOf(s.getKey(), "/") == 1)
                .collect(Collectors.toList()));
        if (objectListing.isTruncated()) {
          objectListing = s3Client.listNextBatchOfObjects(objectListing);
        } else {
          break;
        }
      }
      return list;
    }catch (Exception ex){
      logger.error(ex.getMessage(), ex);
    }
    return List.of();
  }

  protected String getTimestamp(S3ObjectSummary item){
    // Converts the last-modified time to a UTC local date-time string. Change detection compares
    // these strings for exact equality with the cached entry's timestamp.
    return item.getLastModified().toInstant().atOffset(ZoneOffset.UTC).toLocalDateTime().toString();
  }
}
