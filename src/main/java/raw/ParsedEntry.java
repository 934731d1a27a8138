package raw;

/**
 * A value read from a box that can describe its fields.
 */
public abstract class ParsedEntry {
    public abstract String describe();

    @Override
    public String toString() {
        return getClass().getSimpleName() + '{' + describe() + '}';
    }
}
