/*
 * Reads one stored item from the configured S3 bucket and returns it as an in-memory resource. It
 * returns null when the key does not exist. The bean is created only when the
 * application.content.root property is empty or unset.
 */
package ee.belbevia.dogis6.content.service;

import ee.belbevia.dogis6.content.configuration.StoreConfiguration;
import ee.belbevia.dogis6.content.model.StoredContent;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.core.ResponseBytes;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.GetObjectResponse;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;

@Service
@ConditionalOnExpression("'${application.content.root:}'==''")
public class S3ContentStore implements ContentStore {
    private final S3Client s3Client;
    private final StoreConfiguration configuration;

    /**
     * Both collaborators are injected by the container, and the configuration supplies the bucket
     * name.
     */
    protected S3ContentStore(StoreConfiguration configuration, S3Client s3Client) {
        this.s3Client = s3Client;
        this.configuration = configuration;
    }

    @Override
    public Resource getResource(StoredContent item) {
        GetObjectRequest objectRequest = GetObjectRequest.builder()
                .bucket(configuration.getBucket())
                .key(StringUtils.isBlank(item.path()) ? item.name() : item.toString())
                .build();

        ResponseBytes<GetObjectResponse> response;
        try {
            response = s3Client.getObjectAsBytes(objectRequest);
        } catch (NoSuchKeyException ex) {
            // no such object: the caller treats a null resource as not found
            return null;
        }

        // The whole object body is loaded into memory, so a large object costs its full size on
        // the heap.
        byte[] data = response.asByteArray();

        return new ByteArrayResource(data, item.name());
    }
}
