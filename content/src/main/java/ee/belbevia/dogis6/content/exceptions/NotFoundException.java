package ee.belbevia.dogis6.content.exceptions;

import ee.belbevia.dogis6.content.model.StoredContent;

import java.io.IOException;

/**
 * Exception is thrown when file requested from repository is not found there.
 */
public class NotFoundException extends IOException {
    private static final long serialVersionUID = 1L;

    /**
     * The exception message is the item's toString, so callers see which stored file was missing.
     */
    public NotFoundException(StoredContent item) {
        super(item.toString());
    }
}
