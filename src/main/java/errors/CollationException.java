package errors;

/**
 * Thrown when an index root names a collation rule that has no entry parser.
 */
public class CollationException extends RuntimeException {
    public CollationException(String message) {
        super(message);
    }
}
