/*
 * Builds metadata lists for dictionaries, applications and layers by scanning three folders under
 * the filesystem store root, reusing cached entries whose file modification timestamp is
 * unchanged. For each file or folder a timestamp string is read. When no cached entry exists or
 * its timestamp differs, the matching stored content is evicted from the content service cache,
 * and fresh metadata is built and cached. Listing failures are logged and yield empty lists, so
 * callers get nothing rather than an exception.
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
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.content.fs.io.FileSystemResourceLoader;
import org.springframework.stereotype.Service;

@Service
public class MetadataServicesImpl extends MetadataServices {

    /**
     * Fixed at construction and used as the timestamp whenever a modification time cannot be read,
     * so such files compare equal to their cached entry on every later scan.
     */
    protected final String startup = LocalDateTime.now().toString();
    private Logger logger = LoggerFactory.getLogger(MetadataServicesImpl.class);
    private final ContentServices contentService;
    protected final Path dictionaryPath;
    protected final Path rootAppPath;
    protected final Path rootLayerPath;
    protected FileTime dictionaryTimestamp;

    public MetadataServicesImpl(FileSystemResourceLoader resourceLoader, ContentServices contentService,
                                ConfigurationFileParser parser) {
        super(contentService, parser);
        this.contentService = contentService;
        // The three scan roots are derived once from the store root: the dictionary, applications
        // and layers subfolders.
        dictionaryPath = Paths.get(resourceLoader.getRootResource().getPath(), "dictionary");
        rootAppPath = Paths.get(resourceLoader.getRootResource().getPath(), "applications");
        rootLayerPath = Paths.get(resourceLoader.getRootResource().getPath(), "layers");
    }

    /**
     * Entries are keyed by full file name, such as "roads.json", while the metadata and the
     * stored-content lookup use the name without its extension.
     */
    protected List<DictionaryMetadata> getDictionaries() throws IOException {
        List<Path> books = getJsonPaths(dictionaryPath);
        ArrayList<DictionaryMetadata> result = new ArrayList<>();
        for (Path path : books) {
            String filename = path.getFileName().toString();
            String timestamp = getPathTimestamp(path);
            DictionaryMetadata meta = (DictionaryMetadata) dictionariesCache.get(filename);
            if (meta == null || !Objects.equals(timestamp, meta.getTimestamp())) {
                // This relies on getJsonPaths returning only names ending in .json: "roads.json"
                // has 10 characters, and removing 5 gives "roads".
                String name = filename.substring(0, filename.length() - ".json".length());
                // Evicting first drops any cached content for this dictionary before the changed
                // file is described again.
                contentService.evictCache(contentService.getDictionaryStoredContent(name));
                meta = new DictionaryMetadata(name, timestamp);
                dictionariesCache.put(filename, meta);
            }
            result.add(meta);
        }
        return result;
    }

    /**
     * Applications are folders, and the change check uses only the timestamp of application.json,
     * so edits to other files in the folder alone do not refresh the cached entry.
     */
    protected List<ApplicationMetadata> getApplications() {
        List<Path> appPaths = getApplicationPaths();
        ArrayList<ApplicationMetadata> result = new ArrayList<>();
        for (Path path : appPaths) {
            String appid = path.getFileName().toString();
            String timestamp = getPathTimestamp(Paths.get(path.toString(), "application.json"));
            ApplicationMetadata app = (ApplicationMetadata) applicationsCache.get(appid);
            if (app == null || !Objects.equals(timestamp, app.getTimestamp())) {
                StoredContent key = contentService.getApplicationStoredContent(appid);
                contentService.evictCache(key);
                List<String> files = getApplicationFiles(path);
                app = getApplicationMetadata(appid, timestamp, key, files);
                // A null result is neither cached nor returned, so that application is tried again
                // on the next scan.
                if (app == null) continue;
                applicationsCache.put(appid, app);
            }
            result.add(app);
        }
        return result;
    }

    /**
     * Follows the dictionary pattern and is keyed by file name, but the metadata is built from the
     * layer's stored content.
     */
    protected List<LayerMetadata> getLayers() {
        List<Path> layerPaths = getJsonPaths(rootLayerPath);
        ArrayList<LayerMetadata> result = new ArrayList<>();
        for (Path path : layerPaths) {
            String filename = path.getFileName().toString();
            String timestamp = getPathTimestamp(path);
            LayerMetadata layer = (LayerMetadata) layersCache.get(filename);
            if (layer == null || !Objects.equals(timestamp, layer.getTimestamp())) {
                String name = filename.substring(0, filename.length() - ".json".length());
                StoredContent key = contentService.getLayerStoredContent(name);
                contentService.evictCache(key);
                layer = getLayerMetadata(key, name, timestamp);
                // Skipped layers stay uncached and are tried again on the next call.
                if (layer == null) continue;
                layersCache.put(filename, layer);
            }
            result.add(layer);
        }
        return result;
    }

    /**
     * Lists the plain files of one application folder except application.json; subfolders are
     * ignored, and any error gives an empty list.
     */
    protected List<String> getApplicationFiles(Path appPath) {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(appPath, file -> Files.isRegularFile(file))) {
            return StreamSupport.stream(dirStream.spliterator(), false)
                    .map(dir -> dir.getFileName().toString())
                    .filter(name -> !"application.json".equals(name))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return List.of();
    }

    /**
     * Only subfolders that contain application.json count as applications; a missing or unreadable
     * root gives an empty list.
     */
    protected List<Path> getApplicationPaths() {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(rootAppPath, directory -> Files.isDirectory(directory))) {
            return StreamSupport.stream(dirStream.spliterator(), false)
                    .filter(this::isApplicationFileExists)
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return List.of();
    }

    /**
     * Only regular files directly inside root are scanned, not subfolders, and the order follows
     * the directory stream, which is unspecified.
     */
    protected List<Path> getJsonPaths(Path root) {
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(root, file -> Files.isRegularFile(file))) {
            return StreamSupport.stream(dirStream.spliterator(), false)
                    .filter(dir -> dir.getFileName().toString().endsWith(".json"))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
        }
        return List.of();
    }

    protected boolean isApplicationFileExists(Path app) {
        Path appfile = Paths.get(app.toString(), "application.json");
        return Files.exists(appfile);
    }

    /**
     * The result is compared as a string against the cached timestamp, so any change in the
     * recorded modification time triggers a rebuild.
     */
    protected String getPathTimestamp(Path path) {
        try {
            String time = Files.getLastModifiedTime(path).toString();
            return time == null ? startup : time;
        } catch (IOException ex) {
            logger.warn("File {} getLastModifiedTime throws {}", path, ex.getMessage());
            return startup;
        }
    }

}
