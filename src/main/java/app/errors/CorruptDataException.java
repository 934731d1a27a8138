package app.errors;

/**
 * Thrown when on-disk structures (an index, a security descriptor, a SID) hold offsets or sizes
 * that point outside their data.
 */
public class CorruptDataException extends RuntimeException {
    public CorruptDataException(String message) {
        super(message);
    }
}
