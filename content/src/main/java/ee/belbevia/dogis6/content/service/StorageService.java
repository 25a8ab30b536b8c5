/*
 * Manages files in the storage bucket, each keyed as a type and id folder with a file name below
 * it. Uploads tag each object with the creator's id code. Reads fetch the object's attributes
 * first, so a matching ETag skips the download. Listing and folder deletion share a paginated
 * prefix scan that keeps only direct children of the folder. The bean is active only when no local
 * content root is set.
 */
package ee.belbevia.dogis6.content.service;

import ee.belbevia.dogis6.content.configuration.StoreConfiguration;
import ee.belbevia.dogis6.content.model.StorageItemKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.core.ResponseInputStream;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.DeleteObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectResponse;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Request;
import software.amazon.awssdk.services.s3.model.ListObjectsV2Response;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.PutObjectRequest;
import software.amazon.awssdk.services.s3.model.S3Object;
import software.amazon.awssdk.utils.StringUtils;

@Service
@ConditionalOnExpression("'${application.content.root:}'==''")
public class StorageService {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final S3Client s3Client;
    private final StoreConfiguration configuration;

    protected StorageService(StoreConfiguration configuration, S3Client s3Client) {
        this.s3Client = s3Client;
        this.configuration = configuration;
    }

    /**
     * The id code is stored as user metadata under the Creator key, and the object body is
     * uploaded from the local file at the given path.
     */
    public void saveFile(StorageItemKey item, Path file, String idCode) {
        PutObjectRequest putRequest = PutObjectRequest.builder()
                .bucket(configuration.getStorageBucket())
                .key(item.toString())
                .metadata(Map.of("Creator", idCode))
                .build();

        s3Client.putObject(putRequest, file);
    }


    /**
     * A HEAD request runs first. If the caller's etag equals the stored ETag, only the attributes
     * come back; otherwise a second request opens the body.
     */
    public FileData getResource(StorageItemKey item, String etag) throws NoSuchKeyException {
        HeadObjectRequest attrRequest =
                HeadObjectRequest.builder().bucket(configuration.getStorageBucket()).key(item.toString()).build();
        HeadObjectResponse attrib = s3Client.headObject(attrRequest);
        // unchanged content: return only the attributes
        if (Objects.equals(etag, attrib.eTag())) {
            return new FileData(attrib, null);
        }
        GetObjectRequest objectRequest =
                GetObjectRequest.builder().bucket(configuration.getStorageBucket()).key(item.toString()).build();
        // The returned stream keeps the HTTP connection open until the caller reads and closes it.
        return new FileData(attrib, s3Client.getObject(objectRequest));
    }

    public List<String> getFiles(StorageItemKey item) {
        List<S3Object> files = getFilesList(item);
        // Only the last key segment is returned; for example, "doc/42/a.pdf" becomes "a.pdf".
        return files.stream().map(S3Object::key).map(key -> key.substring(key.lastIndexOf('/') + 1)).toList();
    }

    public void deleteResource(StorageItemKey item) {
        // A named file deletes one object. A blank file deletes every direct child of type/id/,
        // one request per object.
        if (StringUtils.isNotBlank(item.file())) {
            DeleteObjectRequest deleteObjectRequest = DeleteObjectRequest.builder()
                    .bucket(configuration.getStorageBucket())
                    .key(item.toString())
                    .build();
            s3Client.deleteObject(deleteObjectRequest);

        } else {
            List<S3Object> files = getFilesList(item);
            files.stream()
                    .map(object -> DeleteObjectRequest.builder()
                            .bucket(configuration.getStorageBucket())
                            .key(object.key())
                            .build())
                    .forEach(s3Client::deleteObject);
        }
    }

    /**
     * For type "doc" and id 42, the prefix is "doc/42/".
     */
    protected List<S3Object> getFilesList(StorageItemKey item) {
        ListObjectsV2Request listObjectsRequest = ListObjectsV2Request.builder()
                .bucket(configuration.getStorageBucket())
                .prefix("%s/%s/".formatted(item.type(), item.id()))
                .build();

        ListObjectsV2Response objectListing = s3Client.listObjectsV2(listObjectsRequest);
        ArrayList<S3Object> list = new ArrayList<>();
        while (true) {
            // keep only objects of the form type/id/file
            list.addAll(objectListing.contents().stream()
                    .filter(object -> org.springframework.util.StringUtils.countOccurrencesOf(object.key(), "/") == 2)
                    .toList());
            // The loop ends only when the listing reports it is not truncated; otherwise the next
            // page is requested with the continuation token.
            if (Objects.equals(Boolean.FALSE, objectListing.isTruncated())) {
                break;
            }
            objectListing = s3Client.listObjectsV2(listObjectsRequest.toBuilder()
                    .continuationToken(objectListing.nextContinuationToken())
                    .build());
        }
        return list;
    }

    /**
     * Pairs the object attributes with the body stream, which is null when the caller's ETag
     * matched.
     */
    public record FileData(HeadObjectResponse attrib, ResponseInputStream<GetObjectResponse> file) {

    }
}
