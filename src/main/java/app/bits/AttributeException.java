package app.bits;

import java.io.IOException;

/**
 * A file system's on-disk structures are not as expected (bad attribute, size, entry...).
 */
public class AttributeException extends IOException {

    public AttributeException(String message) {
        super(message);
    }

    public AttributeException(String message, Throwable cause) {
        super(message, cause);
    }
}
