package app.bits;

import java.io.IOException;

/**
 * A partition table that can't be read: no boot signature, or a GPT header that is broken.
 */
public class PartitionException extends IOException {
    public PartitionException(String message) {
        super(message);
    }
}
