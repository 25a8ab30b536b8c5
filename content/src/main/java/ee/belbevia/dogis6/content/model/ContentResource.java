/*
 * Holds a piece of content fully in memory as a byte array paired with its media type. The stream
 * constructor reads everything, drops a leading byte order mark and closes the source. Each
 * inputStream() call returns a new stream over the same buffer, so the content can be read many
 * times.
 */
package ee.belbevia.dogis6.content.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;
import org.springframework.http.MediaType;

public record ContentResource(byte[] buffer, MediaType mediaType) {

    public ContentResource(InputStream inputStream, MediaType mediaType) throws IOException {
        this(getBuffer(inputStream), mediaType);
    }

    /**
     * try-with-resources closes the caller's stream even if reading fails, so callers must not
     * reuse it.
     */
    protected static byte[] getBuffer(InputStream inputStream) throws IOException {
        try (inputStream) {
            return IOUtils.toByteArray(BOMInputStream.builder().setInputStream(inputStream).get());
        }
    }

    public InputStream inputStream() {
        return new ByteArrayInputStream(buffer);
    }

    public long contentLength() {
        return buffer.length;
    }

    /**
     * Every instance returns the same hash, so instances with equal bytes and type always hash
     * alike without hashing the buffer. The cost is that all instances share one bucket in hashed
     * collections.
     */
    @Override
    public int hashCode() {
        return getClass().getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Compares array contents, where the record's default equals would compare array
        // references. Two separately read copies of the same file are therefore equal.
        if (obj instanceof ContentResource(byte[] b, MediaType t)) {
            return Arrays.equals(buffer, b) && Objects.equals(mediaType, t);
        }
        return false;
    }

    @Override
    public String toString() {
        return buffer.length + ":" + mediaType;
    }


}
