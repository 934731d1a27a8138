package app.util.supplier;

/**
 * Stand-in for the Optional that play-services-measurement shades from Guava (not served by
 * Maven): a value that may be absent. Present is its present case.
 */
public abstract class Optional {
    public abstract Object get();

    public abstract boolean isPresent();
}
